/*
 * Declares Retrofit endpoints for conversations, messages and calls, and Retrofit generates the
 * implementation. Every method is a suspend function, so it must run inside a coroutine. Most
 * replies are decoded into an ApiEnvelope wrapping a typed data class, but peerAvatar returns the
 * raw ResponseBody. The paths have no leading slash, so each one resolves against the base URL of
 * the Retrofit instance that creates this interface.
 */
package app.core.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

internal interface CommunicationApi {
    /**
     * Retrofit leaves a null cursor out of the query string, and page_size defaults to 20 when the
     * caller passes nothing.
     */
    @GET("api/v1/conversations")
    suspend fun conversations(
        @Query("cursor") cursor: String? = null,
        @Query("page_size") pageSize: Int = 20,
    ): ApiEnvelope<ConversationListData>

    /**
     * before_message_id and cursor are both optional and dropped from the URL when null, so a
     * request may send either, both or neither; page_size defaults to 50.
     */
    @GET("api/v1/conversations/{conversationId}/messages")
    suspend fun messages(
        @Path("conversationId") conversationId: Long,
        @Query("before_message_id") beforeMessageId: Long? = null,
        @Query("cursor") cursor: String? = null,
        @Query("page_size") pageSize: Int = 50,
    ): ApiEnvelope<ConversationMessagesData>

    @GET("api/v1/conversations/{conversationId}/timeline")
    suspend fun timeline(
        @Path("conversationId") conversationId: Long,
        @Query("cursor") cursor: String? = null,
        @Query("page_size") pageSize: Int = 50,
    ): ApiEnvelope<ConversationTimelineData>

    /**
     * Returns the unparsed ResponseBody instead of an envelope, so the caller must read the bytes
     * itself and close the body.
     */
    @GET("api/v1/conversations/{conversationId}/peer-avatar")
    suspend fun peerAvatar(
        @Path("conversationId") conversationId: Long,
    ): ResponseBody

    @POST("api/v1/conversations/{conversationId}/messages")
    suspend fun sendMessage(
        @Path("conversationId") conversationId: Long,
        @Body body: SendConversationMessageBody,
    ): ApiEnvelope<SendConversationMessageData>

    @POST("api/v1/conversations/{conversationId}/read")
    suspend fun acknowledgeRead(
        @Path("conversationId") conversationId: Long,
        @Body body: ReadConversationMessageBody,
    ): ApiEnvelope<ReadConversationMessageData>

    @POST("api/v1/conversations/{conversationId}/end")
    suspend fun endConversation(
        @Path("conversationId") conversationId: Long,
        @Body body: EndConversationBody,
    ): ApiEnvelope<EndConversationData>

    @GET("api/v1/communication/session")
    suspend fun communicationSession(): ApiEnvelope<ManagedCommunicationSessionData>

    @POST("api/v1/calls/quotes")
    suspend fun createCallQuote(
        @Body body: CreateCallQuoteBody,
    ): ApiEnvelope<CallQuoteData>

    /**
     * The caller supplies the key as an Idempotency-Key header, separate from the body, so a retry
     * can resend the same body under the same key.
     */
    @POST("api/v1/calls")
    suspend fun startCall(
        @Body body: StartCallBody,
        @Header("Idempotency-Key") key: String,
    ): ApiEnvelope<StartCallData>

    @GET("api/v1/calls/incoming")
    suspend fun pendingIncomingCall(): ApiEnvelope<PendingIncomingCallData>

    @GET("api/v1/calls/{callId}")
    suspend fun call(
        @Path("callId") callId: Long,
    ): ApiEnvelope<CallViewData>

    @GET("api/v1/calls/preparation-context")
    suspend fun preparationContext(): ApiEnvelope<CallPreparationContextData>

    /**
     * Like startCall, this takes an Idempotency-Key header; accept, renew, complete and respond
     * all decode into ResolveCallInvitationData.
     */
    @POST("api/v1/calls/{callId}/accept-preparation")
    suspend fun acceptPreparation(
        @Path("callId") callId: Long,
        @Header("Idempotency-Key") key: String,
    ): ApiEnvelope<ResolveCallInvitationData>

    /**
     * Sends no body: the call id in the path is the only input, and the same holds for
     * completePreparation.
     */
    @POST("api/v1/calls/{callId}/notification-preparation")
    suspend fun renewPreparation(
        @Path("callId") callId: Long,
    ): ApiEnvelope<ResolveCallInvitationData>

    @POST("api/v1/calls/{callId}/notification-preparation/complete")
    suspend fun completePreparation(
        @Path("callId") callId: Long,
    ): ApiEnvelope<ResolveCallInvitationData>

    @POST("api/v1/calls/{callId}/response")
    suspend fun respondCall(
        @Path("callId") callId: Long,
        @Body body: ResolveCallInvitationBody,
    ): ApiEnvelope<ResolveCallInvitationData>

    @POST("api/v1/calls/{callId}/join-credential")
    suspend fun joinCredential(
        @Path("callId") callId: Long,
    ): ApiEnvelope<RtcJoinCredentialData>

    @POST("api/v1/calls/{callId}/end")
    suspend fun endCall(
        @Path("callId") callId: Long,
        @Body body: EndCallBody,
    ): ApiEnvelope<EndCallSignalData>

    /**
     * Sends a multipart request in which snapshot_id travels as a plain RequestBody part and the
     * file as a prebuilt MultipartBody.Part whose name and filename the caller sets.
     */
    @Multipart
    @POST("api/v1/calls/{callId}/moderation/video-snapshots")
    suspend fun uploadCallVideoSnapshotBoundary(
        @Path("callId") callId: Long,
        @Part("snapshot_id") snapshotId: RequestBody,
        @Part file: MultipartBody.Part,
    ): ApiEnvelope<CallVideoSnapshotBoundaryData>

    /**
     * Returns CallViewData, the same shape as the call lookup, rather than a snapshot boundary
     * result.
     */
    @POST("api/v1/calls/{callId}/moderation/video-snapshot-failures")
    suspend fun reportCallVideoSnapshotFailure(
        @Path("callId") callId: Long,
        @Body body: CallVideoSnapshotFailureBody,
    ): ApiEnvelope<CallViewData>
}
