/*
 * Requests the RTC join credential for a call id from the API.
 */
package app.core.network

internal suspend fun fetchJoinCredential(api: CommunicationApi, callId: Long): ApiEnvelope<RtcJoinCredentialData> = api.joinCredential(callId)
