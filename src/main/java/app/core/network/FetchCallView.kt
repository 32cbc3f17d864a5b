/*
 * Fetches the call's view data by id through a single API call.
 */
package app.core.network

internal suspend fun fetchCallView(api: CommunicationApi, callId: Long): ApiEnvelope<CallViewData> = api.call(callId)
