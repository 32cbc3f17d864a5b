// Stand-in for the app's backend, which can't be had here: a small in-memory HTTP server on
// 127.0.0.1 that serves the endpoints of the app's four Api interfaces in the ApiEnvelope format,
// with real state kept from call to call. Sign-in is a plain stand-in (dev_mock SMS: the code is
// logged, then checked). Calls marked "stand-in only" play the moderator or the payment channel.
package stubs.backend

import app.core.network.ApiEnvelope
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID

class ApiError(val status: Int, val code: String, message: String) : Exception(message)

class Request(
    val method: String,
    val path: List<String>,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
    val user: User?,
) {
    fun long(index: Int): Long = path[index].toLongOrNull() ?: throw ApiError(404, "NOT_FOUND", "not found")
    fun me(): User = user ?: throw ApiError(401, "AUTHENTICATION_REQUIRED", "login required")
}

class Binary(val bytes: ByteArray, val contentType: String = "image/jpeg")

private class Route(val method: String, val pattern: List<String>, val public: Boolean, val handle: Backend.(Request) -> Any?)

class Backend {
    val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val envelopeAdapter = moshi.adapter<ApiEnvelope<Any>>(
        Types.newParameterizedType(ApiEnvelope::class.java, Any::class.java),
    ).serializeNulls()
    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null
    private var nextId = 1000L
    fun id(): Long = ++nextId

    // Accounts and sessions.
    val users = mutableListOf<User>()
    val accessTokens = mutableMapOf<String, Session>()
    val refreshTokens = mutableMapOf<String, Session>()
    val smsRequests = mutableMapOf<String, SmsRequest>()
    val usedHandoffTokens = mutableSetOf<String>()
    var accessTokenTtlSeconds = 15 * 60L
    val agreementVersion = "dev-mvp-v2"
    val privacyVersion = "dev-mvp-v2"
    val files = mutableMapOf<String, ByteArray>()
    /** Stand-in only: words the moderator refuses in a profile's nickname or bio. */
    val refusedProfileWords = mutableSetOf<String>()

    // Matching, conversations and calls.
    val matchRequests = mutableListOf<MatchRequest>()
    val conversations = mutableListOf<Conversation>()
    val calls = mutableListOf<Call>()
    val quotes = mutableListOf<Quote>()
    val startedCalls = mutableMapOf<String, Call>()

    // Wallets: ledger entries, recharge orders.
    val ledger = mutableListOf<LedgerEntry>()
    val rechargeOrders = mutableListOf<RechargeOrder>()

    // Safety, support and the account.
    val safetyActions = mutableListOf<SafetyAction>()
    val reports = mutableListOf<Report>()
    val blocks = mutableListOf<Block>()
    val tickets = mutableListOf<Ticket>()
    val accountActions = mutableMapOf<String, User>()
    val deletions = mutableListOf<Deletion>()

    init {
        admissionRoutes()
        socialRoutes()
        callRoutes()
        walletRoutes()
        safetyRoutes()
    }

    /** Starts on 127.0.0.1 and a free port; returns the base URL the app's setting takes. */
    fun start(): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            try {
                synchronized(this) { serve(exchange) }
            } catch (e: java.io.IOException) {
                // The client went away before the answer was written.
            }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/"
    }

    fun stop() = server?.stop(0)

    fun route(method: String, path: String, public: Boolean = false, handle: Backend.(Request) -> Any?) {
        routes += Route(method, path.trim('/').split('/'), public, handle)
    }

    inline fun <reified T> body(request: Request): T =
        runCatching { moshi.adapter(T::class.java).fromJson(String(request.body)) }.getOrNull()
            ?: throw ApiError(400, "INVALID_REQUEST", "invalid request body")

    private fun serve(exchange: HttpExchange) {
        val requestId = exchange.requestHeaders.getFirst("X-Request-ID") ?: UUID.randomUUID().toString()
        val result = runCatching {
            val path = exchange.requestURI.path.trim('/').split('/')
            val route = routes.firstOrNull { it.method == exchange.requestMethod && matches(it.pattern, path) }
                ?: throw ApiError(404, "NOT_FOUND", "no such endpoint")
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val user = authenticate(headers["authorization"], route.public)
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            route.handle(this, Request(exchange.requestMethod, path, query, headers, exchange.requestBody.readBytes(), user))
        }
        val error = result.exceptionOrNull()?.let { it as? ApiError ?: ApiError(500, "INTERNAL_ERROR", it.toString()) }
        val data = result.getOrNull()
        if (error == null && data is Binary) {
            exchange.responseHeaders.add("Content-Type", data.contentType)
            exchange.sendResponseHeaders(200, data.bytes.size.toLong())
            exchange.responseBody.use { it.write(data.bytes) }
            return
        }
        val envelope = ApiEnvelope(
            code = error?.code ?: "OK",
            message = error?.message ?: "ok",
            data = data,
            requestId = requestId,
            serverTime = Instant.now().toString(),
            success = error == null,
            errorCode = error?.code,
        )
        val json = envelopeAdapter.toJson(envelope).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(error?.status ?: 200, json.size.toLong())
        exchange.responseBody.use { it.write(json) }
    }

    private fun matches(pattern: List<String>, path: List<String>) =
        pattern.size == path.size && pattern.indices.all { pattern[it] == path[it] || pattern[it].startsWith('{') }

    private fun authenticate(header: String?, public: Boolean): User? {
        val token = header?.removePrefix("Bearer ")?.trim()
        val session = token?.let { accessTokens[it] }
        return when {
            session == null -> if (public) null else throw ApiError(401, "AUTHENTICATION_REQUIRED", "login required")
            session.revoked -> throw ApiError(401, "SESSION_REVOKED", "session revoked")
            session.accessExpiresAt.isBefore(Instant.now()) -> throw ApiError(401, "SESSION_EXPIRED", "session expired")
            else -> session.user
        }
    }

    /** Issues a session for the user: a fresh access token and a refresh token. */
    fun openSession(user: User): Session {
        val session = Session(user, token(), token(), Instant.now().plusSeconds(accessTokenTtlSeconds))
        accessTokens[session.accessToken] = session
        refreshTokens[session.refreshToken] = session
        return session
    }

    fun token(): String = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")

    /** Reads the part named [name] of a multipart/form-data body. */
    fun part(request: Request, name: String): ByteArray {
        val boundary = request.headers["content-type"]?.substringAfter("boundary=", "")?.trim('"')
            ?: throw ApiError(400, "INVALID_REQUEST", "multipart body expected")
        val raw = String(request.body, Charsets.ISO_8859_1)
        val part = raw.split("--$boundary").firstOrNull { it.contains("name=\"$name\"") }
            ?: throw ApiError(400, "INVALID_REQUEST", "part $name missing")
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        return content.toByteArray(Charsets.ISO_8859_1)
    }

    // Stand-in only: what a test or the start command does in place of the real world.

    /** The code the dev_mock SMS provider "sent" to this mobile last. */
    fun lastSmsCode(mobile: String): String? = synchronized(this) {
        smsRequests.values.lastOrNull { it.mobile == mobile }?.code
    }

    fun user(mobile: String): User? = synchronized(this) { users.firstOrNull { it.mobile == mobile } }

    /** Lets every access token issued so far run out, as time would. */
    fun expireAccessTokens() = synchronized(this) {
        accessTokens.values.forEach { it.accessExpiresAt = Instant.EPOCH }
    }
}

class Session(val user: User, var accessToken: String, val refreshToken: String, var accessExpiresAt: Instant) {
    var revoked = false
}

class SmsRequest(val id: String, val mobile: String, val code: String, val expiresAt: Instant)
