/*
 * Wraps one Retrofit service covering wallet and recharge orders, blocking and reporting, billing
 * support tickets, session revocation and account deletion, and turns every reply into an
 * ApiResult. Each public suspend method passes a lambda to execute, which runs it against the
 * service and maps the envelope or the thrown error to Success or Failure. Instances come only
 * from create. It builds one Moshi instance that is shared by the Retrofit converter and by
 * parseError. It also builds an OkHttp client whose request interceptor adds the common headers
 * before SessionRefreshInterceptor sees the request.
 */
package app.core.network

import android.content.Context
import android.provider.Settings
import com.pelraro.aisocial.BuildConfig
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
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class WalletSafetyRepository private constructor(
    private val service: WalletSafetyApi,
    private val moshi: Moshi
) {
    suspend fun wallet(): ApiResult<WalletData> = execute { it.wallet() }
    /**
     * Callers that pass no channel get "alipay_app".
     */
    suspend fun packages(channel: String = "alipay_app"): ApiResult<RechargePackagesData> = execute { it.packages(channel) }
    suspend fun ledger(cursor: String?, type: String?): ApiResult<LedgerData> = execute {
        it.ledger(cursor, type)
    }

    suspend fun rechargeOrders(cursor: Long?): ApiResult<RechargeOrderHistoryData> = execute { it.rechargeOrders(cursor) }

    suspend fun createOrder(packageId: Long, version: String, channel: String): ApiResult<RechargeOrderData> {
        return execute { it.createRechargeOrder(packageId, version, channel) }
    }

    suspend fun paymentPayload(orderId: Long, channel: String): ApiResult<PaymentPayloadData> {
        // Unlike most methods here, this one calls a helper that takes the service, rather than
        // calling an endpoint directly; execute still maps the helper's envelope.
        return execute { fetchPaymentPayload(it, orderId, channel) }
    }

    suspend fun clientPaymentResult(orderId: Long, channelResultCode: String? = null): ApiResult<ClientPaymentResultData> {
        return execute { it.clientPaymentResult(orderId, channelResultCode) }
    }

    suspend fun rechargeResult(orderId: Long): ApiResult<RechargeResultData> = execute { it.rechargeResult(orderId) }

    suspend fun closeOrder(
        orderId: Long,
        failureReason: String,
        providerStatus: String
    ): ApiResult<CloseRechargeOrderData> {
        return execute { it.closeRechargeOrder(orderId, failureReason, providerStatus) }
    }

    suspend fun safetyAction(
        targetUserId: Long,
        conversationId: Long?,
        type: String,
        reason: String
    ): ApiResult<SafetyActionData> {
        // The unqualified call resolves to the helper taking the service as its first argument,
        // not to this method, because the parameter lists differ.
        return execute { safetyAction(it, targetUserId, conversationId, type, reason) }
    }

    suspend fun block(targetUserId: Long, requestId: String): ApiResult<BlockData> = execute {
        it.blockUser(targetUserId, requestId)
    }

    suspend fun blockedUsers(cursor: Long? = null): ApiResult<BlockedUsersData> = execute { it.blockedUsers(cursor) }

    suspend fun report(
        targetUserId: Long,
        conversationId: Long?,
        requestId: String,
        reason: String,
        messageIds: List<Long>,
        description: String,
        callSessionId: Long? = null
    ): ApiResult<ReportData> = execute {
        submitReport(it, requestId, targetUserId, reason, messageIds, conversationId, callSessionId, description)
    }

    suspend fun unblock(targetUserId: Long, confirmation: String): ApiResult<UnblockData> = execute {
        unblock(it, targetUserId, confirmation)
    }

    suspend fun billingItems(issueType: String, cursor: Long? = null): ApiResult<BillingSupportItemsData> = execute { it.billingItems(issueType, cursor) }

    suspend fun billingTickets(cursor: Long? = null): ApiResult<BillingTicketsData> = execute { it.billingTickets(cursor) }

    suspend fun createTicket(
        type: String,
        orderId: Long?,
        callId: Long?,
        description: String
    ): ApiResult<CreateBillingTicketData> = execute {
        it.createBillingTicket(type, orderId, callId, description)
    }

    suspend fun ticket(ticketId: Long): ApiResult<BillingTicketData> = execute { it.ticket(ticketId) }
    suspend fun evidence(ticketId: Long): ApiResult<BillingEvidenceData> = execute { it.evidence(ticketId) }
    suspend fun submitBillingSupplement(
        ticketId: Long,
        content: String
    ): ApiResult<BillingSupplementData> = execute {
        submitBillingSupplement(it, ticketId, content)
    }

    suspend fun revokeSessions(): ApiResult<RevokeSessionsData> = execute { revokeSessions(it) }
    suspend fun deletionBlockers(): ApiResult<DeletionBlockersData> = execute { it.deletionBlockers() }
    suspend fun confirmDeletion(refreshToken: String): ApiResult<ConfirmAccountActionData> = execute { it.confirmAccountDeletion(refreshToken) }
    suspend fun createDeletion(
        actionRequestId: String,
        reason: String?
    ): ApiResult<AccountDeletionData> = execute {
        it.createAccountDeletion(actionRequestId, reason)
    }

    suspend fun currentDeletion(): ApiResult<CurrentDeletionData> = execute { it.currentDeletion() }
    suspend fun cancelDeletion(deletionRequestId: Long, refreshToken: String): ApiResult<CancelDeletionData> = execute { it.cancelAccountDeletion(deletionRequestId, refreshToken) }

    /**
     * Any call that throws lands in one of the catch branches, so callers always get an ApiResult
     * and never an exception, except on cancellation.
     */
    private suspend fun <T> execute(block: suspend (WalletSafetyApi) -> ApiEnvelope<T>): ApiResult<T> = try {
        val envelope = block(service)
        // Success needs both the flag and non-null data. An envelope with success true but no data
        // becomes a Failure using errorCode, else code, with no HTTP status.
        if (envelope.success && envelope.data != null) ApiResult.Success(envelope.data, envelope.requestId)
        else failure(
            envelope.errorCode ?: envelope.code,
            envelope.message,
            envelope.requestId,
            null
        )
    } catch (error: HttpException) {
        // Reading the error body consumes it. For example, a 503 whose body does not parse gives
        // code "HTTP_503" with the generic message, and failure marks it retryable since 503 ≥
        // 500. A 404 with code "NOT_FOUND" in the body is not retryable.
        val body = error.response()?.errorBody()?.string()
        // Only a non-null body is parsed; a missing body leaves every field to its fallback.
        val parsed = body?.let(::parseError)
        failure(
            parsed?.errorCode ?: parsed?.code ?: "HTTP_${error.code()}",
            parsed?.message ?: "服务暂时不可用，请稍后重试",
            parsed?.requestId,
            error.code()
        )
    } catch (error: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation propagates. This catch must come
        // before the Exception catch, which would otherwise swallow it.
        throw error
    } catch (_: IOException) {
        // Connection and timeout I/O errors carry no request id or status and are always
        // retryable.
        ApiResult.Failure("NETWORK_UNAVAILABLE", "网络连接不可用，请检查后重试", retryable = true)
    } catch (_: Exception) {
        // Anything else, such as a converter failure on a 2xx body, becomes a generic retryable
        // failure.
        ApiResult.Failure("CLIENT_UNEXPECTED", "暂时无法完成，请重试", retryable = true)
    }

    // Timeouts, throttling, server errors and transient error codes may be retried.
    private fun failure(code: String, message: String, requestId: String?, status: Int?): ApiResult.Failure =
        ApiResult.Failure(
            code,
            message,
            requestId,
            status,
            status == 408 || status == 429 || (status != null && status >= 500) ||
                code in setOf("NETWORK_RETRY", "RATE_LIMITED", "DATA_TEMPORARILY_UNAVAILABLE")
        )

    /**
     * runCatching turns malformed or non-JSON bodies into null, so execute falls back to the HTTP_
     * code. Data is read as Any because only the envelope fields are used.
     */
    private fun parseError(json: String): ApiEnvelope<Any>? = runCatching {
        moshi.adapter<ApiEnvelope<Any>>(
            Types.newParameterizedType(ApiEnvelope::class.java, Any::class.java)
        ).fromJson(json)
    }.getOrNull()

    companion object {
        // The application context is kept so the long-lived client does not hold on to the
        // caller's context.
        fun create(context: Context, tokenStore: SecureTokenStore): WalletSafetyRepository {
            val appContext = context.applicationContext
            val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()
            // Application interceptors run in the order they are added. SessionRefreshInterceptor
            // therefore receives the request already carrying the headers and token set below.
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(requestInterceptor(appContext, tokenStore))
                .addInterceptor(SessionRefreshInterceptor(appContext, tokenStore))
                .build()
            val retrofit = Retrofit.Builder()
                .baseUrl(BuildConfig.API_BASE_URL)
                .client(client)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
            // Only this factory can reach the private constructor.
            return WalletSafetyRepository(retrofit.create(WalletSafetyApi::class.java), moshi)
        }

        // A new X-Request-ID is generated each time a request passes through this interceptor.
        private fun requestInterceptor(context: Context, tokenStore: SecureTokenStore): Interceptor = Interceptor { chain ->
            val original = chain.request()
            val builder = original.newBuilder()
                .header("X-Request-ID", UUID.randomUUID().toString())
                .header("X-Device-ID", stableDeviceId(context))
                .header("X-App-Version", BuildConfig.VERSION_NAME)
            // Only state-changing methods get an Idempotency-Key and X-Client-Time. The key is
            // random per interceptor pass and is not derived from the request contents.
            if (original.method !in setOf("GET", "HEAD", "OPTIONS")) {
                builder.header("Idempotency-Key", "idem-${UUID.randomUUID()}")
                builder.header("X-Client-Time", Instant.now().toString())
            }
            // The token is read at send time, so a token stored later is picked up. A null or
            // blank token sends the request without Authorization.
            tokenStore.currentAccessToken()?.takeIf(String::isNotBlank)?.let {
                builder.header("Authorization", "Bearer $it")
            }
            chain.proceed(builder.build())
        }

        private fun stableDeviceId(context: Context): String {
            // When ANDROID_ID is null, every such install of this package hashes the same input
            // and shares one device id.
            val raw = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unavailable"
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("${context.packageName}:$raw".toByteArray())
                .joinToString("") { "%02x".format(it) }
            // SHA-256 gives 32 bytes, or 64 hex characters with two per byte. Keeping 48 of them
            // plus the prefix yields a 56-character id, recomputed on every request.
            return "android-${digest.take(48)}"
        }
    }
}
