/*
 * Delegates to completePreparation for the call id, returning the API's envelope unchanged.
 */
package app.core.network

internal suspend fun completeCallPreparation(api: CommunicationApi, callId: Long): ApiEnvelope<ResolveCallInvitationData> = api.completePreparation(callId)
