/*
 * Wraps a Retrofit AdmissionApi so callers get an ApiResult instead of exceptions. execute unpacks
 * JSON envelopes, and executeBinary returns raw bytes. Both send HTTP errors through httpFailure,
 * which parses the error body as an envelope and decides whether the call can be retried. I/O
 * errors and other exceptions become fixed failure codes. create builds the stack with one shared
 * Moshi, used both for response conversion and for error parsing, plus an interceptor that adds
 * tracing, device and idempotency headers and the bearer token.
 */
package app.core.network

import com.pelraro.aisocial.BuildConfig
import android.content.Context
import android.provider.Settings
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class ApiClient private constructor(
    private val service: AdmissionApi,
    private val moshi: Moshi,
) {
    /**
     * Success needs both the success flag and non-null data, so a true flag with null data is
     * reported as a failure.
     */
    suspend fun <T : Any> execute(call: suspend (AdmissionApi) -> ApiEnvelope<T>): ApiResult<T> = try {
        val envelope = call(service)
        val data = envelope.data
        if (envelope.success && data != null) {
            ApiResult.Success(data, envelope.requestId)
        } else {
            val code = envelope.errorCode ?: envelope.code
            // There is no HTTP status here, so retryability depends only on the code being in the
            // retryable set.
            ApiResult.Failure(code, envelope.message, envelope.requestId, retryable = isRetryable(envelope.errorCode ?: envelope.code, null))
        }
    } catch (error: HttpException) {
        httpFailure(error)
    } catch (error: CancellationException) {
        // Coroutine cancellation uses this exception type, so it is rethrown to keep cancellation
        // working. It must stay above the catch-all Exception clause, which would otherwise
        // swallow it.
        throw error
    } catch (_: IOException) {
        ApiResult.Failure("NETWORK_UNAVAILABLE", "网络连接不可用，请检查后重试", retryable = true)
    } catch (_: Exception) {
        ApiResult.Failure("CLIENT_UNEXPECTED", "暂时无法完成，请重试", retryable = true)
    }

    suspend fun executeBinary(call: suspend (AdmissionApi) -> ResponseBody): ApiResult<ByteArray> = try {
        val bytes = call(service).bytes()
        // An empty body is treated as a retryable failure rather than as a successful empty image.
        if (bytes.isEmpty()) {
            ApiResult.Failure("EMPTY_BINARY_BODY", "图片暂时无法读取", retryable = true)
        } else {
            // Raw bodies carry no envelope, so the literal "binary" is reported as the request id.
            ApiResult.Success(bytes, "binary")
        }
    } catch (error: HttpException) {
        httpFailure(error)
    } catch (error: CancellationException) {
        throw error
    } catch (_: IOException) {
        ApiResult.Failure("NETWORK_UNAVAILABLE", "网络连接不可用，请检查后重试", retryable = true)
    } catch (_: Exception) {
        ApiResult.Failure("CLIENT_UNEXPECTED", "暂时无法完成，请重试", retryable = true)
    }

    private fun httpFailure(error: HttpException): ApiResult.Failure {
        // A missing body, or one that is not an envelope, leaves parsed null.
        val body = error.response()?.errorBody()?.string()
        val parsed = body?.let(::parseError)
        // Prefers the server's errorCode, then code, then the status. For example, a 503 with an
        // HTML body yields HTTP_503, which is retryable because the status is at least 500.
        val code = parsed?.errorCode ?: parsed?.code ?: "HTTP_${error.code()}"
        val message = parsed?.message ?: "服务暂时不可用，请稍后重试"
        return ApiResult.Failure(
            errorCode = code,
            message = message,
            requestId = parsed?.requestId,
            httpStatus = error.code(),
            retryable = isRetryable(code, error.code()),
        )
    }

    /**
     * Malformed JSON is caught and returned as null, so httpFailure falls back to its defaults.
     */
    private fun parseError(json: String) = runCatching {
        val type = Types.newParameterizedType(ApiEnvelope::class.java, Any::class.java)
        moshi.adapter<ApiEnvelope<Any>>(type).fromJson(json)
    }.getOrNull()

    /**
     * Retryable when the status is 408, 429 or any 5xx, or when the code is listed. For example, a
     * 404 carrying RATE_LIMITED is retryable, but a 404 with HTTP_404 is not.
     */
    private fun isRetryable(code: String, status: Int?): Boolean = status == 408 || status == 429 || (status != null && status >= 500) ||
        code in setOf("NETWORK_UNAVAILABLE", "NETWORK_RETRY", "RATE_LIMITED", "DATA_TEMPORARILY_UNAVAILABLE", "INTERNAL_ERROR", "SVC01_TIMEOUT", "SVC02_TIMEOUT", "SVC03_TIMEOUT", "SVC07_TIMEOUT")

    companion object {
        fun create(context: Context, tokenStore: SecureTokenStore): ApiClient {
            val appContext = context.applicationContext
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val okHttp = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(requestContextInterceptor(appContext, tokenStore))
                .addInterceptor(SessionRefreshInterceptor(appContext, tokenStore))
                .build()
            val service = Retrofit.Builder()
                .baseUrl(BuildConfig.API_BASE_URL)
                .client(okHttp)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
                .create(AdmissionApi::class.java)
            return ApiClient(service, moshi)
        }

        private fun requestContextInterceptor(context: Context, tokenStore: SecureTokenStore) = Interceptor { chain ->
            val original = chain.request()
            // Only state-changing methods get an idempotency key and a client timestamp.
            val mutating = original.method !in setOf("GET", "HEAD", "OPTIONS")
            val builder = original.newBuilder()
                .header("X-Request-ID", UUID.randomUUID().toString())
                .header("X-Device-ID", stableDeviceId(context))
                .header("X-App-Version", BuildConfig.VERSION_NAME)
            if (mutating) {
                builder.header("Idempotency-Key", "idem-${UUID.randomUUID()}")
                builder.header("X-Client-Time", Instant.now().toString())
            }
            // Matched against the exact encoded path, so a path with a trailing slash still gets
            // the token.
            val noAuth = original.url.encodedPath in setOf("/api/v1/app-config", "/api/v1/auth/sms/request", "/api/v1/auth/sms/verify", "/api/v1/auth/agreements/check", "/api/v1/auth/session/restore")
            // The token is read at send time, and a null or blank token sends no Authorization
            // header.
            if (!noAuth) tokenStore.currentAccessToken()?.takeIf(String::isNotBlank)?.let { builder.header("Authorization", "Bearer $it") }
            chain.proceed(builder.build())
        }

        private fun stableDeviceId(context: Context): String {
            // When ANDROID_ID is null, every such install hashes the same fallback together with
            // its package name.
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unavailable"
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("${context.packageName}:$androidId".toByteArray())
                .joinToString("") { "%02x".format(it) }
            // SHA-256 gives 64 hex characters, and keeping 48 makes the id 56 characters long with
            // its prefix.
            return "android-${digest.take(48)}"
        }
    }
}
