/*
 * Defers renewing preparation for one call id until run against a CommunicationApi, yielding
 * invitation-resolution data.
 */
package app.core.network

internal class RenewPreparationRequest(
    private val callId: Long,
) : suspend (CommunicationApi) -> ApiEnvelope<ResolveCallInvitationData> {
    override suspend fun invoke(api: CommunicationApi): ApiEnvelope<ResolveCallInvitationData> =
        api.renewPreparation(callId)
}
