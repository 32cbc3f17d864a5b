/*
 * Fetches the managed communication session with one argument-free API call.
 */
package app.core.network

internal suspend fun fetchCommunicationSession(api: CommunicationApi): ApiEnvelope<ManagedCommunicationSessionData> = api.communicationSession()
