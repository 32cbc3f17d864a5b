/*
 * Sends a reply to a call invitation: the response string goes into the request body, while the
 * call id is passed as its own argument.
 */
package app.core.network

internal class RespondCallRequest(
    private val callId: Long,
    private val response: String,
) : suspend (CommunicationApi) -> ApiEnvelope<ResolveCallInvitationData> {
    override suspend fun invoke(api: CommunicationApi): ApiEnvelope<ResolveCallInvitationData> =
        api.respondCall(
            callId = callId,
            body = ResolveCallInvitationBody(response = response),
        )
}
