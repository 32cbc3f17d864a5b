/*
 * Recovers from a 401 by refreshing the bearer access token through a session-restore endpoint,
 * then replaying the request with the new token. intercept first lets the request run. It then
 * takes the token it sent and, under a lock shared by all instances, either reuses a newer stored
 * token or calls refreshAccessToken and saves the result in the token store. The RefreshResult
 * picks one of three exits: replay the request, pass the original 401 through, or swap it for a
 * made-up 503 from retryableRefreshResponse. The refresh call uses its own OkHttpClient with no
 * interceptors, so it never re-enters this code.
 */
package app.core.network

import com.pelraro.aisocial.BuildConfig
import android.content.Context
import android.provider.Settings
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class SessionRefreshInterceptor(
    context: Context,
    private val tokenStore: SecureTokenStore,
) : Interceptor {
    private val appContext = context.applicationContext

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val response = chain.proceed(original)
        // Only 401 starts a refresh; every other code, 403 included, goes back unchanged.
        if (response.code != 401) return response

        // Requests with no "Bearer " Authorization header are returned as they are; for example
        // "Bearer abc " gives "abc".
        val usedToken = original.header("Authorization")
            ?.takeIf { it.startsWith(BEARER_PREFIX) }
            ?.removePrefix(BEARER_PREFIX)
            ?.trim()
            ?: return response
        if (usedToken.isBlank()) return response

        // The lock lives in the companion object, so concurrent 401s across all instances run one
        // at a time. The first one refreshes, and the later ones find a changed stored token and
        // reuse it without a network call.
        val refreshed = synchronized(refreshLock) {
            val currentAccess = tokenStore.currentAccessToken()
            // Another request already obtained a newer access token.
            if (!currentAccess.isNullOrBlank() && currentAccess != usedToken) {
                RefreshResult.Success(currentAccess)
            } else {
                val refreshToken = tokenStore.currentRefreshToken()
                if (refreshToken.isNullOrBlank()) {
                    RefreshResult.Terminal
                } else {
                    when (val result = refreshAccessToken(refreshToken)) {
                        is RefreshResult.Success -> {
                            // The stored refresh token changed meanwhile, so the session is no longer the one refreshed.
                            if (tokenStore.currentRefreshToken() != refreshToken) {
                                RefreshResult.Terminal
                            } else {
                                // A failed write is reported as Retryable instead of replaying
                                // with a token the store does not hold. runBlocking holds the
                                // calling thread, and the lock, until the save ends.
                                val stored = runCatching {
                                    runBlocking { tokenStore.updateAccessToken(result.accessToken) }
                                }
                                if (stored.isSuccess) result else RefreshResult.Retryable
                            }
                        }
                        RefreshResult.Terminal -> RefreshResult.Terminal
                        RefreshResult.Retryable -> RefreshResult.Retryable
                    }
                }
            }
        }

        return when (refreshed) {
            is RefreshResult.Success -> {
                val body = original.body
                // A one-shot body cannot be sent a second time, so the caller gets the made-up 503
                // instead of a replay.
                if (body?.isOneShot() == true) {
                    response.retryableRefreshResponse()
                } else {
                    // The 401 is closed before the second proceed so its body is released. The
                    // replay keeps the original body and every header except Authorization.
                    response.close()
                    chain.proceed(
                        original.newBuilder()
                            .header("Authorization", BEARER_PREFIX + refreshed.accessToken)
                            .build(),
                    )
                }
            }
            // Terminal covers three cases: no refresh token, the restore endpoint rejected the
            // token with 401 or 403, or the refresh token changed meanwhile. In each case the
            // caller sees the original 401.
            RefreshResult.Terminal -> response
            RefreshResult.Retryable -> response.retryableRefreshResponse()
        }
    }

    /**
     * Gives Terminal only when the restore endpoint answers 401 or 403. Other error codes,
     * unparsable JSON, a status other than "authenticated", a blank token, or any exception all
     * give Retryable.
     */
    private fun refreshAccessToken(refreshToken: String): RefreshResult {
        val body = restoreBodyAdapter.toJson(RestoreSessionBody(refreshToken = refreshToken))
        val request = Request.Builder()
            .url(BuildConfig.API_BASE_URL.trimEnd('/') + RESTORE_PATH)
            .header("X-Request-ID", UUID.randomUUID().toString())
            .header("X-Device-ID", stableDeviceId(appContext))
            .header("X-App-Version", BuildConfig.VERSION_NAME)
            .header("Idempotency-Key", "idem-" + UUID.randomUUID())
            .header("X-Client-Time", Instant.now().toString())
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return try {
            refreshHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return if (response.code == 401 || response.code == 403) {
                        RefreshResult.Terminal
                    } else {
                        RefreshResult.Retryable
                    }
                }
                val raw = response.body?.string().orEmpty()
                val envelope = restoreEnvelopeAdapter.fromJson(raw)
                    ?: return RefreshResult.Retryable
                val data = envelope.data
                if (
                    envelope.success &&
                    data != null &&
                    data.authStatus == "authenticated" &&
                    data.accessToken.isNotBlank()
                ) {
                    RefreshResult.Success(data.accessToken)
                } else {
                    RefreshResult.Retryable
                }
            }
        } catch (_: Exception) {
            RefreshResult.Retryable
        }
    }

    private fun Response.retryableRefreshResponse(): Response {
        // Echoes the X-Request-ID of the request behind this response in the body, or makes a
        // random one if that header is absent.
        val requestId = request.header("X-Request-ID") ?: UUID.randomUUID().toString()
        val body = """{"code":"SESSION_REFRESH_RETRY","message":"登录状态续期暂时失败，请稍后重试","data":null,"request_id":"$requestId","server_time":"${Instant.now()}","success":false,"error_code":"SESSION_REFRESH_RETRY"}"""
        // The replacement keeps the original request, protocol and headers, but has code 503 and a
        // fixed JSON body with code SESSION_REFRESH_RETRY. Closing the original afterwards frees
        // its body, which is no longer referenced.
        val replacement = newBuilder()
            .code(503)
            .message("Session refresh temporarily unavailable")
            .body(body.toResponseBody(JSON_MEDIA_TYPE))
            .build()
        close()
        return replacement
    }

    private sealed interface RefreshResult {
        data class Success(val accessToken: String) : RefreshResult
        data object Terminal : RefreshResult
        data object Retryable : RefreshResult
    }

    private companion object {
        const val BEARER_PREFIX = "Bearer "
        const val RESTORE_PATH = "/api/v1/auth/session/restore"
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * Hex-encodes SHA-256 of "packageName:androidId" (64 hex chars) and keeps the first 48,
         * giving a 56-char id. When ANDROID_ID is null, "unavailable" is hashed instead.
         */
        fun stableDeviceId(context: Context): String {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?: "unavailable"
            val digest = MessageDigest.getInstance("SHA-256")
            val bytes = digest.digest("${context.packageName}:$androidId".toByteArray(Charsets.UTF_8))
            return "android-" + bytes.joinToString("") { "%02x".format(it) }.take(48)
        }

        val refreshLock = Any()
        /**
         * A separate client, so the restore call gets its own timeouts and never passes through
         * this interceptor.
         */
        val refreshHttpClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val restoreBodyAdapter = moshi.adapter(RestoreSessionBody::class.java)
        val restoreEnvelopeAdapter = moshi.adapter<ApiEnvelope<RestoreSessionData>>(
            Types.newParameterizedType(ApiEnvelope::class.java, RestoreSessionData::class.java),
        )
    }
}
