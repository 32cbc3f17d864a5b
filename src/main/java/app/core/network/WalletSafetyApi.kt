/*
 * Declares the Retrofit endpoints for wallet balance and ledger, recharge packages and orders,
 * billing support tickets, account confirmation, session and deletion requests, and safety blocks,
 * reports and actions. Every method is a suspend call that returns its typed data wrapped in
 * ApiEnvelope, so callers unwrap one shared envelope shape. Paths have no leading slash, so
 * Retrofit resolves them relative to the base URL's path. Recharge and ticket endpoints share
 * numeric IDs in their paths, so the later calls in each group need an ID that the caller already
 * holds.
 */
package app.core.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface WalletSafetyApi {
    @GET("api/v1/wallet")
    suspend fun wallet(): ApiEnvelope<WalletData>

    /**
     * The ledger cursor is a String, unlike the Long cursors elsewhere. Retrofit leaves out null
     * query values, so a null cursor or type sends no parameter for it. The defaults send
     * page_size=20 and group_calls=true unless the caller overrides them.
     */
    @GET("api/v1/wallet/ledger")
    suspend fun ledger(
        @Query("cursor") cursor: String?,
        @Query("type") type: String?,
        @Query("page_size") pageSize: Int = 20,
        @Query("group_calls") groupCalls: Boolean = true,
    ): ApiEnvelope<LedgerData>

    @GET("api/v1/wallet/packages")
    suspend fun packages(@Query("channel") channel: String): ApiEnvelope<RechargePackagesData>

    @POST("api/v1/recharge-orders")
    suspend fun createOrder(@Body body: CreateRechargeOrderBody): ApiEnvelope<RechargeOrderData>

    /**
     * Order history pages by a Long cursor; passing null omits it from the query, and pages
     * default to 20 items.
     */
    @GET("api/v1/recharge-orders")
    suspend fun rechargeOrders(
        @Query("cursor") cursor: Long?,
        @Query("page_size") pageSize: Int = 20,
    ): ApiEnvelope<RechargeOrderHistoryData>

    /**
     * The orderId path value selects an existing recharge order, and the request body goes out as
     * JSON alongside it.
     */
    @POST("api/v1/recharge-orders/{orderId}/payment-payload")
    suspend fun paymentPayload(
        @Path("orderId") orderId: Long,
        @Body body: CreatePaymentPayloadBody,
    ): ApiEnvelope<PaymentPayloadData>

    @GET("api/v1/recharge-orders/{orderId}/result")
    suspend fun rechargeResult(@Path("orderId") orderId: Long): ApiEnvelope<RechargeResultData>

    /**
     * With the default null channelResultCode the query parameter is dropped, so the request is a
     * plain GET of the order.
     */
    @GET("api/v1/recharge-orders/{orderId}")
    suspend fun clientPaymentResult(
        @Path("orderId") orderId: Long,
        @Query("channel_result_code") channelResultCode: String? = null,
    ): ApiEnvelope<ClientPaymentResultData>

    @POST("api/v1/recharge-orders/{orderId}/close")
    suspend fun closeOrder(
        @Path("orderId") orderId: Long,
        @Body body: CloseRechargeOrderBody,
    ): ApiEnvelope<CloseRechargeOrderData>

    /**
     * issue_type is required and non-null, so it is always sent, while the cursor is omitted when
     * null.
     */
    @GET("api/v1/support/billing-items")
    suspend fun billingItems(
        @Query("issue_type") issueType: String,
        @Query("cursor") cursor: Long? = null,
        @Query("page_size") pageSize: Int = 20,
    ): ApiEnvelope<BillingSupportItemsData>

    @POST("api/v1/support/billing-tickets")
    suspend fun createTicket(
        @Body body: CreateBillingTicketBody,
    ): ApiEnvelope<CreateBillingTicketData>

    @GET("api/v1/support/billing-tickets")
    suspend fun billingTickets(
        @Query("cursor") cursor: Long? = null,
        @Query("page_size") pageSize: Int = 20,
    ): ApiEnvelope<BillingTicketsData>

    @GET("api/v1/support/billing-tickets/{ticketId}")
    suspend fun ticket(@Path("ticketId") ticketId: Long): ApiEnvelope<BillingTicketData>

    @GET("api/v1/support/billing-tickets/{ticketId}/evidence")
    suspend fun evidence(
        @Path("ticketId") ticketId: Long,
    ): ApiEnvelope<BillingEvidenceData>

    @POST("api/v1/support/billing-tickets/{ticketId}/supplements")
    suspend fun submitBillingSupplement(
        @Path("ticketId") ticketId: Long,
        @Body body: SubmitBillingSupplementBody,
    ): ApiEnvelope<BillingSupplementData>

    /**
     * The account and safety endpoints below all POST a typed body and return a typed result
     * inside the same envelope.
     */
    @POST("api/v1/account/actions/confirm")
    suspend fun confirmAccountAction(
        @Body body: ConfirmAccountActionBody,
    ): ApiEnvelope<ConfirmAccountActionData>

    @POST("api/v1/account/sessions/revoke")
    suspend fun revokeSessions(
        @Body body: RevokeSessionsBody,
    ): ApiEnvelope<RevokeSessionsData>

    @POST("api/v1/account/deletion-requests")
    suspend fun createDeletion(
        @Body body: CreateDeletionBody,
    ): ApiEnvelope<AccountDeletionData>

    @GET("api/v1/account/deletion-requests/current")
    suspend fun currentDeletion(): ApiEnvelope<CurrentDeletionData>

    @GET("api/v1/account/deletion/blockers")
    suspend fun deletionBlockers(): ApiEnvelope<DeletionBlockersData>

    @POST("api/v1/account/deletion-requests/{deletionRequestId}/cancel")
    suspend fun cancelDeletion(
        @Path("deletionRequestId") deletionRequestId: Long,
        @Body body: CancelDeletionBody,
    ): ApiEnvelope<CancelDeletionData>

    @POST("api/v1/safety/blocks")
    suspend fun block(
        @Body body: CreateBlockBody,
    ): ApiEnvelope<BlockData>

    @HTTP(method = "DELETE", path = "api/v1/safety/blocks/{targetUserId}", hasBody = true)
    suspend fun unblock(
        @Path("targetUserId") targetUserId: Long,
        @Body body: UnblockBody,
    ): ApiEnvelope<UnblockData>

    /**
     * The blocked-user list defaults to 50 per page rather than the 20 used by the other paged
     * endpoints.
     */
    @GET("api/v1/safety/blocks")
    suspend fun blockedUsers(
        @Query("cursor") cursor: Long? = null,
        @Query("page_size") pageSize: Int = 50,
    ): ApiEnvelope<BlockedUsersData>

    @POST("api/v1/safety/reports")
    suspend fun report(
        @Body body: CreateReportBody,
    ): ApiEnvelope<ReportData>

    @POST("api/v1/safety/actions")
    suspend fun safetyAction(
        @Body body: SubmitSafetyActionBody,
    ): ApiEnvelope<SafetyActionData>
}
