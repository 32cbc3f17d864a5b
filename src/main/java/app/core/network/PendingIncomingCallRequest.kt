/*
 * Holds no state; each invocation asks the given API for pending incoming call data.
 */
package app.core.network

internal class PendingIncomingCallRequest :
    suspend (CommunicationApi) -> ApiEnvelope<PendingIncomingCallData> {
    override suspend fun invoke(api: CommunicationApi): ApiEnvelope<PendingIncomingCallData> =
        api.pendingIncomingCall()
}
