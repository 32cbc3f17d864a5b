/*
 * Plays the second user through the same HTTP API the app calls, without any UI. Each instance
 * keeps its own mobile and, after signUp, the bearer token and user id that later requests send.
 * call is the path for every JSON request: it asserts that the reply's envelope reports success
 * and returns only its data map. signUp has to run before the other helpers, because they rely on
 * the token it stores.
 */
package app

import app.TestHost.backend
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import stubs.backend.approve

/** The other person of a match or a call: a second signed-in user calling the same API. */
class SecondClient(val mobile: String = TestHost.newMobile()) {
    private val http = OkHttpClient()
    /**
     * Paths below are appended with no slash, so the base URL taken from this system property must
     * end in one.
     */
    private val base = System.getProperty("api.base.url")!!
    /**
     * One adapter reads and writes JSON objects as maps. Moshi decodes every JSON number as
     * Double, which is why ids here are cast to Double and then converted to Long.
     */
    private val adapter = Moshi.Builder().build().adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    /**
     * Stays null until signUp, and until then requests carry no Authorization header.
     */
    private var token: String? = null
    var userId = 0L

    @Suppress("UNCHECKED_CAST")
    fun call(method: String, path: String, body: Map<String, Any?>? = null): Map<String, Any?> {
        val request = Request.Builder().url(base + path)
        token?.let { request.header("Authorization", "Bearer $it") }
        val requestBody = body?.let { adapter.toJson(it).toRequestBody("application/json".toMediaType()) }
        // GET goes without a body. Any other method with no body map still sends an empty JSON
        // object, because OkHttp refuses POST and PUT without a body.
        request.method(method, requestBody ?: if (method == "GET") null else "{}".toRequestBody("application/json".toMediaType()))
        http.newCall(request.build()).execute().use { response ->
            val envelope = adapter.fromJson(response.body!!.string())!!
            // Every reply is read as the envelope, and a failed check names the method, path and
            // envelope.
            assertTrue("$method $path: $envelope", envelope["success"] == true)
            // A null or non-object data fails this cast.
            return envelope["data"] as Map<String, Any?>
        }
    }

    /** Signs up with the given role and a nickname; the moderator approves the profile. */
    fun signUp(role: String, nickname: String): SecondClient {
        val sms = call("POST", "api/v1/auth/sms/request", mapOf("country_code" to "+86", "mobile" to mobile, "scene" to "login"))
        val login = call("POST", "api/v1/auth/sms/verify", mapOf(
            "sms_request_id" to sms["sms_request_id"], "mobile" to mobile, "sms_code" to backend.lastSmsCode(mobile), "adult_confirmed" to true,
        ))
        token = login["access_token"] as String
        // Kept for callers that need this user's id.
        userId = (login["user_id"] as Double).toLong()
        call("POST", "api/v1/onboarding/role", mapOf("selected_role" to role, "confirm_token" to "CONFIRM_ROLE_LOCK"))
        val profile = call("PUT", "api/v1/profile", mapOf("birth_year" to 1996, "nickname" to nickname))
        // Submits the profile_version just returned for review with no avatar. The stub then
        // approves it at once, so the account can be used right away.
        call("POST", "api/v1/profile/review", mapOf("profile_version" to profile["profile_version"], "text_fields" to "nickname=$nickname", "avatar_file_id" to ""))
        backend.approve(mobile)
        // Returning this allows chains such as SecondClient().signUp(...).goOnline().
        return this
    }

    fun uploadPhoto(bytes: ByteArray) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "photo.jpg", bytes.toRequestBody("image/jpeg".toMediaType())).build()
        // Goes around call because this body is multipart rather than JSON.
        http.newCall(Request.Builder().url(base + "api/v1/profile/me/photos").header("Authorization", "Bearer $token").post(body).build()).execute().close()
    }

    /** A woman switches her availability on. */
    fun goOnline() {
        val enabled = call("POST", "api/v1/presence/enable")
        // Setting availability needs the presence_version returned by enable, so the two calls
        // must run in this order.
        call("PUT", "api/v1/presence/available", mapOf("presence_version" to enabled["presence_version"]))
    }

    /** The woman's current match offer, if any. */
    @Suppress("UNCHECKED_CAST")
    fun currentOffer(): Map<String, Any?>? = call("GET", "api/v1/match-offers/current")["offer"] as Map<String, Any?>?

    fun respond(offer: Map<String, Any?>, accept: Boolean) =
        call("POST", "api/v1/match-offers/${(offer["offer_id"] as Double).toLong()}/respond", mapOf("accept" to accept))

    /** A man invites this woman directly from the current women list. */
    fun invite(womanId: Long): Map<String, Any?> {
        // The invite carries the list_version of a fresh fetch, so it matches the list as the
        // server holds it now.
        val listVersion = call("GET", "api/v1/women/available")["list_version"]
        return call("POST", "api/v1/matches/direct", mapOf("female_id" to womanId, "list_version" to listVersion))
    }

    @Suppress("UNCHECKED_CAST")
    fun conversations(): List<Map<String, Any?>> = call("GET", "api/v1/conversations")["items"] as List<Map<String, Any?>>

    @Suppress("UNCHECKED_CAST")
    fun messages(conversation: Map<String, Any?>): List<Map<String, Any?>> =
        call("GET", "api/v1/conversations/${(conversation["conversation_id"] as Double).toLong()}/messages")["messages"] as List<Map<String, Any?>>

    fun send(conversationId: Long, receiverId: Long, text: String) =
        call("POST", "api/v1/conversations/$conversationId/messages", mapOf("receiver_id" to receiverId, "client_msg_id" to "second-${System.nanoTime()}", "text" to text))
}
