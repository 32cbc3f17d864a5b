/*
 * Ends a call with reason "user_hangup" and the current instant as an ISO-8601 string.
 */
package app.core.network

import java.time.Instant

internal suspend fun hangUpCall(api: CommunicationApi, callId: Long): ApiEnvelope<EndCallSignalData> = api.endCall(callId, EndCallBody("user_hangup", Instant.now().toString()))
