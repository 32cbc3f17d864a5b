/*
 * Passes the call id and key straight to acceptPreparation, returning its envelope.
 */
package app.core.network

internal suspend fun acceptCallPreparation(api: CommunicationApi, callId: Long, key: String): ApiEnvelope<ResolveCallInvitationData> = api.acceptPreparation(callId, key)
