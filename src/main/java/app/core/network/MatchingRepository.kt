/*
 * Wraps the Retrofit `MatchingApi` in suspend methods that return an `ApiResult` instead of
 * throwing. JSON calls go through `execute`, which unwraps an `ApiEnvelope`. Photo calls go
 * through `executeBinary`, which returns raw bytes. Both turn HTTP, I/O and unexpected exceptions
 * into `Failure` values, and `httpFailure` reads the server's error body with the shared Moshi
 * instance. Instances come only from `create`, whose OkHttp interceptors add request, device and
 * app headers, an idempotency key on mutating methods, and a bearer token from `SecureTokenStore`.
 */
package app.core.network

import com.pelraro.aisocial.BuildConfig
import android.content.Context
import android.provider.Settings
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The constructor is private, so the service and Moshi pairing built in `create` is the only one
 * in use.
 */
class MatchingRepository private constructor(
    private val service: MatchingApi,
    private val moshi: Moshi,
) {

    suspend fun wallet(): ApiResult<WalletSummaryData> = execute { it.wallet() }

    suspend fun availableWomen(cursor: String? = null): ApiResult<AvailableWomenData> =
        execute { it.availableWomen(cursor) }

    suspend fun femaleProfile(femaleId: Long, listVersion: String): ApiResult<FemaleProfileData> =
        execute { it.femaleProfile(femaleId, listVersion) }

    suspend fun femaleCoverPhoto(
        femaleId: Long,
        photoId: Long,
        listVersion: String,
    ): ApiResult<ByteArray> = executeBinary { it.femaleCoverPhoto(femaleId, photoId, listVersion) }

    suspend fun femaleProfilePhoto(
        femaleId: Long,
        photoId: Long,
        listVersion: String,
    ): ApiResult<ByteArray> = executeBinary { it.femaleProfilePhoto(femaleId, photoId, listVersion) }

    suspend fun createRandomMatch(): ApiResult<MatchingRequestData> = execute { it.createRandomMatch() }

    suspend fun createDirectMatch(femaleId: Long, listVersion: String): ApiResult<MatchingRequestData> =
        execute { it.createDirectMatch(CreateDirectMatchBody(femaleId, listVersion)) }

    suspend fun matchingRequest(requestId: Long): ApiResult<MatchingRequestData> =
        execute { it.matchingRequest(requestId) }

    suspend fun cancelMatchingRequest(requestId: Long): ApiResult<MatchingRequestData> =
        execute { it.cancelMatchingRequest(requestId) }

    suspend fun presence(): ApiResult<PresenceData> = execute { it.presence() }

    suspend fun enablePresence(): ApiResult<EnablePresenceData> = execute { it.enablePresence() }

    suspend fun setPresenceAvailable(version: Long): ApiResult<PresenceMutationData> =
        execute { it.setPresenceAvailable(PresenceVersionBody(version)) }

    /**
     * The body carries the client's current instant as an ISO-8601 UTC string from
     * `Instant.toString`, along with the presence version the caller passes.
     */
    suspend fun heartbeat(version: Long): ApiResult<PresenceHeartbeatData> =
        execute {
            it.heartbeat(
                PresenceHeartbeatBody(
                    version,
                    Instant.now().toString(),
                ),
            )
        }

    suspend fun disablePresence(reason: String): ApiResult<DisablePresenceData> =
        execute { it.disablePresence(DisablePresenceBody(reason)) }

    suspend fun currentMatchOffer(): ApiResult<CurrentMatchOfferData> =
        execute { it.currentMatchOffer() }

    suspend fun respondMatchOffer(offerId: Long, accept: Boolean): ApiResult<ResolveMatchOfferData> =
        execute { it.respondMatchOffer(offerId, RespondMatchOfferBody(accept)) }

    /**
     * A result counts as success only when the envelope's success flag is true and `data` is
     * non-null. A successful envelope with null data becomes a `Failure`. `errorCode` takes
     * priority over `code`. With no HTTP status, retryability depends only on the code set in
     * `isRetryable`.
     */
    private suspend fun <T> execute(call: suspend (MatchingApi) -> ApiEnvelope<T>): ApiResult<T> = try {
        val envelope = call(service)
        val data = envelope.data
        if (envelope.success && data != null) {
            ApiResult.Success(data, requestId = envelope.requestId)
        } else {
            val code = envelope.errorCode ?: envelope.code
            ApiResult.Failure(
                errorCode = code,
                message = envelope.message,
                requestId = envelope.requestId,
                retryable = isRetryable(code, null),
            )
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation propagates instead of becoming a
        // `Failure`. This catch must stay above the generic `Exception` catch, or cancellation
        // would be swallowed.
        throw error
    } catch (error: HttpException) {
        httpFailure(error, "服务暂时不可用，请稍后重试")
    } catch (error: IOException) {
        ApiResult.Failure(
            errorCode = "NETWORK_UNAVAILABLE",
            message = "网络连接不可用，请检查后重试",
            retryable = true,
        )
    } catch (error: Exception) {
        // Any other exception becomes a retryable `CLIENT_UNEXPECTED` failure with a generic
        // user-facing message.
        ApiResult.Failure(
            errorCode = "CLIENT_UNEXPECTED",
            message = "暂时无法完成，请重试",
            retryable = true,
        )
    }

    private suspend fun executeBinary(call: suspend (MatchingApi) -> ResponseBody): ApiResult<ByteArray> = try {
        // There is no envelope here, so the request ID is the fixed value "binary". `bytes()`
        // reads the whole body into memory.
        ApiResult.Success(call(service).bytes(), requestId = "binary")
    } catch (error: CancellationException) {
        throw error
    } catch (error: HttpException) {
        httpFailure(error, "照片暂时无法加载，请稍后重试")
    } catch (error: IOException) {
        ApiResult.Failure(
            errorCode = "NETWORK_UNAVAILABLE",
            message = "网络连接不可用，请检查后重试",
            retryable = true,
        )
    } catch (error: Exception) {
        ApiResult.Failure(
            errorCode = "CLIENT_UNEXPECTED",
            message = "照片暂时无法加载，请稍后重试",
            retryable = true,
        )
    }

    /**
     * Any missing layer (response, error body, text or parse) yields a null envelope. The code
     * then falls back to the HTTP status, for example a 404 with an unparseable body gives
     * `HTTP_404` and the fallback message.
     */
    private fun httpFailure(error: HttpException, fallbackMessage: String): ApiResult.Failure {
        val envelope = error.response()?.errorBody()?.string()?.let(::parseError)
        val code = envelope?.errorCode ?: envelope?.code ?: "HTTP_${error.code()}"
        return ApiResult.Failure(
            errorCode = code,
            message = envelope?.message ?: fallbackMessage,
            requestId = envelope?.requestId,
            httpStatus = error.code(),
            retryable = isRetryable(code, error.code()),
        )
    }

    /**
     * `runCatching` turns malformed or non-envelope JSON into null, so callers fall back to
     * status-based values instead of failing.
     */
    private fun parseError(json: String): ApiEnvelope<Any>? {
        val type = Types.newParameterizedType(ApiEnvelope::class.java, Any::class.java)
        return runCatching { moshi.adapter<ApiEnvelope<Any>>(type).fromJson(json) }.getOrNull()
    }

    /**
     * Retryable when the status is 408, 429 or any 5xx, or when the code is in the listed set. For
     * example, 503 is retryable, 404 with `RATE_LIMITED` is retryable, 404 with any other code is
     * not, and a null code with a null status is not.
     */
    private fun isRetryable(code: String?, status: Int?): Boolean =
        status == 408 || status == 429 || (status != null && status >= 500) || code in setOf(
            "NETWORK_UNAVAILABLE",
            "NETWORK_RETRY",
            "RATE_LIMITED",
            "DATA_TEMPORARILY_UNAVAILABLE",
        )

    companion object {
        fun create(
            context: Context,
            tokenStore: SecureTokenStore,
        ): MatchingRepository {
            val appContext = context.applicationContext
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            // Application interceptors run in the order they are added. The session refresh
            // interceptor therefore sees a request that already carries the context headers and
            // token.
            val httpClient = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(requestContextInterceptor(appContext, tokenStore))
                .addInterceptor(SessionRefreshInterceptor(appContext, tokenStore))
                .build()
            val service = Retrofit.Builder()
                .baseUrl(BuildConfig.API_BASE_URL)
                .client(httpClient)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
                .create(MatchingApi::class.java)
            return MatchingRepository(service, moshi)
        }

        private fun requestContextInterceptor(
            context: Context,
            tokenStore: SecureTokenStore,
        ): Interceptor = Interceptor { chain ->
            val request = chain.request()
            // A fresh `X-Request-ID` is generated each time this interceptor runs, so every
            // request gets a distinct ID.
            val builder = request.newBuilder()
                .header("X-Request-ID", UUID.randomUUID().toString())
                .header("X-Device-ID", stableDeviceId(context))
                .header("X-App-Version", BuildConfig.VERSION_NAME)

            // Only methods other than GET, HEAD and OPTIONS get an idempotency key and client
            // timestamp. The key is newly generated per request.
            if (request.method !in setOf("GET", "HEAD", "OPTIONS")) {
                builder.header("Idempotency-Key", "idem-${UUID.randomUUID()}")
                builder.header("X-Client-Time", Instant.now().toString())
            }

            // The token is read at request time, so a token updated in the store applies to the
            // next call. A null or blank token sends no `Authorization` header.
            tokenStore.currentAccessToken()
                ?.takeIf(String::isNotBlank)
                ?.let { builder.header("Authorization", "Bearer $it") }

            chain.proceed(builder.build())
        }

        // The ID is a SHA-256 digest of the package name and `ANDROID_ID`, so it stays the same
        // for this app on this device. When `ANDROID_ID` is null, the literal "unavailable" is
        // hashed, so every such device shares one value.
        private fun stableDeviceId(context: Context): String {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?: "unavailable"
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("${context.packageName}:$androidId".toByteArray(Charsets.UTF_8))
            // The 32-byte digest gives 64 hex characters (`%02x` pads each byte to two), which are
            // cut to 48 and prefixed with "android-".
            return "android-${digest.joinToString("") { "%02x".format(it) }.take(48)}"
        }
    }
}
