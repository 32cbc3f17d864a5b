/*
 * Wraps a Retrofit service for conversations, messages, calls, call preparation and call video
 * snapshots, and turns every response into an ApiResult. Each public method hands a suspend block
 * to execute, for enveloped JSON, or to executeBinary, for raw bytes. The block either calls the
 * service directly or invokes a small request object with it. Both helpers send HTTP errors
 * through httpFailure, turn I/O errors into a retryable network failure and rethrow cancellation.
 * Instances come only from create, whose single OkHttp client stamps request, device, version,
 * idempotency, time and token headers on every call.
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
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The constructor is private, so create is the only way to build one; moshi is kept so parseError
 * reads error bodies with the same adapters the converter uses.
 */
class CommunicationRepository private constructor(
    private val service: CommunicationApi,
    private val moshi: Moshi
) {
    suspend fun communicationSession(): ApiResult<ManagedCommunicationSessionData> =
        execute { service.communicationSession() }

    /**
     * Goes through executeBinary, so success carries the literal request id "binary", and an empty
     * body becomes an EMPTY_BINARY_BODY failure rather than an empty image.
     */
    suspend fun peerAvatar(conversationId: Long): ApiResult<ByteArray> =
        executeBinary { service.peerAvatar(conversationId) }

    suspend fun conversations(cursor: String? = null): ApiResult<ConversationListData> =
        execute { service.conversations(cursor) }

    suspend fun messages(
        conversationId: Long,
        beforeMessageId: Long? = null
    ): ApiResult<ConversationMessagesData> =
        execute { service.messages(conversationId, beforeMessageId) }

    suspend fun messagesByCursor(
        conversationId: Long,
        cursor: String
    ): ApiResult<ConversationMessagesData> =
        execute { MessagesByCursorRequest(conversationId, cursor)(service) }

    suspend fun timeline(conversationId: Long): ApiResult<ConversationTimelineData> =
        execute { service.timeline(conversationId) }

    suspend fun timelineByCursor(
        conversationId: Long,
        cursor: String
    ): ApiResult<ConversationTimelineData> =
        execute { service.fetchConversationTimelineByCursor(conversationId, cursor) }

    /**
     * No client message id is generated here; whatever the caller passes is sent unchanged.
     */
    suspend fun sendMessage(
        conversationId: Long,
        receiverId: Long,
        clientMessageId: String,
        text: String
    ): ApiResult<SendConversationMessageData> = execute {
        SendMessageRequest(
            conversationId = conversationId,
            receiverId = receiverId,
            clientMessageId = clientMessageId,
            text = text
        )(service)
    }

    suspend fun acknowledgeRead(
        conversationId: Long,
        messageId: Long
    ): ApiResult<ReadConversationMessageData> =
        execute { sendReadAcknowledgement(service, conversationId, messageId) }

    suspend fun endConversation(
        conversationId: Long
    ): ApiResult<EndConversationData> =
        execute { endConversationByUser(service, conversationId) }

    suspend fun createCallQuote(
        conversationId: Long,
        callType: String
    ): ApiResult<CallQuoteData> = execute {
        requestCallQuote(service, conversationId, callType)
    }

    suspend fun startCall(
        quoteId: Long,
        key: String? = null
    ): ApiResult<StartCallData> = execute {
        // Without a key, a fresh random one is built on each call, so two calls that both omit the
        // key never share one.
        StartCallRequest(
            quoteId = quoteId,
            key = key ?: "android-call-${UUID.randomUUID()}"
        )(service)
    }

    suspend fun respondCall(callId: Long, response: String): ApiResult<ResolveCallInvitationData> =
        execute {
            RespondCallRequest(callId, response)(service)
        }

    suspend fun preparationContext(): ApiResult<CallPreparationContextData> =
        execute { service.preparationContext() }

    /**
     * The caller's key gets a fixed prefix, so key "abc" is sent as "android-prepare-abc".
     */
    suspend fun acceptPreparation(callId: Long, key: String): ApiResult<ResolveCallInvitationData> =
        execute { service.acceptPreparation(callId, "android-prepare-$key") }

    /**
     * The request interceptor gives each renewal a fresh Idempotency-Key, so every renewal is sent
     * as a distinct request.
     */
    suspend fun renewPreparation(callId: Long): ApiResult<ResolveCallInvitationData> =
        execute { RenewPreparationRequest(callId)(service) }

    suspend fun completePreparation(callId: Long): ApiResult<ResolveCallInvitationData> =
        execute { service.completePreparation(callId) }

    suspend fun joinCredential(callId: Long): ApiResult<RtcJoinCredentialData> =
        execute { service.joinCredential(callId) }

    suspend fun endCall(callId: Long): ApiResult<EndCallSignalData> =
        execute { hangUpCall(service, callId) }

    suspend fun call(callId: Long): ApiResult<CallViewData> =
        execute { service.call(callId) }

    suspend fun pendingIncomingCall(): ApiResult<PendingIncomingCallData> =
        execute { service.pendingIncomingCall() }

    suspend fun reportCallVideoSnapshotFailure(
        callId: Long,
        failureId: String,
        reason: String
    ): ApiResult<CallViewData> {
        // These checks throw IllegalArgumentException before any request is made, so bad arguments
        // reach the caller as exceptions, not as ApiResult.Failure.
        require(callId > 0) { "callId must be positive" }
        require(failureId.isNotBlank()) { "failureId must not be blank" }
        require(reason.isNotBlank()) { "reason must not be blank" }
        return execute {
            ReportCallVideoSnapshotFailureRequest(callId, failureId, reason)(service)
        }
    }

    suspend fun uploadCallVideoSnapshotBoundary(
        callId: Long,
        snapshotId: String,
        jpegBytes: ByteArray
    ): ApiResult<CallVideoSnapshotBoundaryData> {
        // Same argument checks as the failure report; they run before any request body is built.
        require(callId > 0) { "callId must be positive" }
        require(snapshotId.isNotBlank()) { "snapshotId must not be blank" }
        require(jpegBytes.isNotEmpty()) { "snapshot jpeg must not be empty" }
        // The snapshot id goes as a text/plain part and the image as a form part named "file",
        // with a fixed file name and image/jpeg type.
        val snapshotIdBody = snapshotId.toRequestBody("text/plain".toMediaType())
        val fileBody = jpegBytes.toRequestBody("image/jpeg".toMediaType())
        val filePart = MultipartBody.Part.createFormData(
            "file",
            "call-video-snapshot.jpg",
            fileBody
        )
        return execute {
            service.uploadCallVideoSnapshotBoundary(
                callId,
                snapshotIdBody,
                filePart
            )
        }
    }

    /**
     * Success needs both the success flag and non-null data; a response with success true but data
     * null is reported as a Failure.
     */
    private suspend fun <T> execute(block: suspend () -> ApiEnvelope<T>): ApiResult<T> =
        try {
            val envelope = block()
            val data = envelope.data
            if (envelope.success && data != null) {
                ApiResult.Success(data, envelope.requestId)
            } else {
                // errorCode wins over code. Retryability is judged with a null status, so only the
                // known code list applies: "RATE_LIMITED" gives true, and a null code gives false.
                ApiResult.Failure(
                    errorCode = envelope.errorCode ?: envelope.code,
                    message = envelope.message,
                    requestId = envelope.requestId,
                    retryable = (envelope.errorCode ?: envelope.code).isRetryable(null)
                )
            }
        } catch (error: HttpException) {
            // A non-2xx response raised by Retrofit is mapped from its error body and status by
            // httpFailure.
            httpFailure(error)
        } catch (error: CancellationException) {
            throw error
        } catch (_: IOException) {
            ApiResult.Failure(
                errorCode = "NETWORK_UNAVAILABLE",
                message = "网络连接不可用，请检查后重试",
                retryable = true
            )
        } catch (_: Exception) {
            // Any other exception becomes a retryable CLIENT_UNEXPECTED failure with no request id
            // or HTTP status.
            ApiResult.Failure(
                errorCode = "CLIENT_UNEXPECTED",
                message = "暂时无法完成，请重试",
                retryable = true
            )
        }

    private suspend fun executeBinary(
        block: suspend () -> ResponseBody
    ): ApiResult<ByteArray> =
        try {
            // bytes() reads the whole body into memory before the emptiness check.
            val bytes = block().bytes()
            if (bytes.isNotEmpty()) {
                ApiResult.Success(bytes, "binary")
            } else {
                ApiResult.Failure(
                    errorCode = "EMPTY_BINARY_BODY",
                    message = "图片暂时无法读取",
                    retryable = true
                )
            }
        } catch (error: HttpException) {
            httpFailure(error)
        } catch (error: CancellationException) {
            throw error
        } catch (_: IOException) {
            ApiResult.Failure(
                errorCode = "NETWORK_UNAVAILABLE",
                message = "网络连接不可用，请检查后重试",
                retryable = true
            )
        } catch (_: Exception) {
            ApiResult.Failure(
                errorCode = "CLIENT_UNEXPECTED",
                message = "暂时无法完成，请重试",
                retryable = true
            )
        }

    /**
     * For example, a 503 whose body cannot be parsed yields code "HTTP_503" and is retryable
     * because the status is 500 or more. A 400 whose body carries errorCode "RATE_LIMITED" is
     * retryable through the code list.
     */
    private fun <T> httpFailure(error: HttpException): ApiResult<T> {
        // Reading the error body consumes it, so it is read once here and only the parsed envelope
        // is used afterwards.
        val body = error.response()?.errorBody()?.string()
        val envelope = body?.let(::parseError)
        val code = envelope?.errorCode ?: envelope?.code ?: "HTTP_${error.code()}"
        return ApiResult.Failure(
            errorCode = code,
            message = envelope?.message ?: "服务暂时不可用，请稍后重试",
            requestId = envelope?.requestId,
            httpStatus = error.code(),
            retryable = code.isRetryable(error.code())
        )
    }

    /**
     * Any parse error is swallowed and gives null, so httpFailure falls back to the status-based
     * code and default message.
     */
    private fun parseError(json: String): ApiEnvelope<Any>? = runCatching {
        val type = Types.newParameterizedType(
            ApiEnvelope::class.java,
            Any::class.java
        )
        moshi.adapter<ApiEnvelope<Any>>(type).fromJson(json)
    }.getOrNull()

    // Timeouts, throttling, server errors and known transient codes may be retried.
    private fun String?.isRetryable(status: Int?): Boolean =
        status == 408 ||
            status == 429 ||
            (status != null && status >= 500) ||
            this in setOf(
                "NETWORK_UNAVAILABLE",
                "NETWORK_RETRY",
                "RATE_LIMITED",
                "DATA_TEMPORARILY_UNAVAILABLE"
            )

    companion object {
        // The application context is used so that the client and interceptors hold no
        // shorter-lived context.
        fun create(context: Context, tokenStore: SecureTokenStore): CommunicationRepository {
            val appContext = context.applicationContext
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            // Application interceptors run in the order added, so the session refresh interceptor
            // sees requests that already carry the context headers and token.
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(requestContextInterceptor(appContext, tokenStore))
                .addInterceptor(SessionRefreshInterceptor(appContext, tokenStore))
                .build()
            // The base URL comes from the build config, and the Moshi converter shares its
            // instance with parseError.
            val retrofit = Retrofit.Builder()
                .baseUrl(BuildConfig.API_BASE_URL)
                .client(client)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
            return CommunicationRepository(
                service = retrofit.create(CommunicationApi::class.java),
                moshi = moshi
            )
        }

        private fun requestContextInterceptor(
            context: Context,
            tokenStore: SecureTokenStore
        ): Interceptor = Interceptor { chain ->
            val source = chain.request()
            // Every request passing through gets a new random X-Request-ID, together with the
            // hashed device id and the app version.
            val request = source.newBuilder()
                .header("X-Request-ID", UUID.randomUUID().toString())
                .header("X-Device-ID", stableDeviceId(context))
                .header("X-App-Version", BuildConfig.VERSION_NAME)
                .also { builder ->
                    if (source.method !in setOf("GET", "HEAD", "OPTIONS")) {
                        // A caller-supplied Idempotency-Key on a non-GET/HEAD/OPTIONS request is
                        // kept; otherwise a random "idem-" key is added.
                        if (source.header("Idempotency-Key") == null) {
                            builder.header("Idempotency-Key", "idem-${UUID.randomUUID()}")
                        }
                        // Instant.toString gives an ISO-8601 UTC timestamp, sent only on
                        // state-changing methods.
                        builder.header("X-Client-Time", Instant.now().toString())
                    }
                }
                .also { builder ->
                    tokenStore.currentAccessToken()?.takeIf(String::isNotBlank)?.let {
                        // The token is read from the store on every request; a null or blank token
                        // means no Authorization header is sent.
                        builder.header("Authorization", "Bearer $it")
                    }
                }
                .build()
            chain.proceed(request)
        }

        // Hashes package name and ANDROID_ID so the raw id is never sent.
        private fun stableDeviceId(context: Context): String {
            // A null ANDROID_ID is replaced with "unavailable", so every such install of the same
            // package hashes to the same id.
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: "unavailable"
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("${context.packageName}:$androidId".toByteArray(Charsets.UTF_8))
            // SHA-256 gives 32 bytes, or 64 hex characters; keeping 48 makes the id "android-"
            // plus 48 hex characters, 56 in all.
            return "android-" + digest.joinToString("") { "%02x".format(it) }.take(48)
        }
    }
}
