/*
 * Starts the call foreground service for this call and media type, and suspends until it is ready,
 * tracing before and after.
 */
package app.feature.chat

import app.feature.call.CallConnectionTrace
import app.feature.call.CallForegroundService

internal suspend fun CommunicationCoordinator.ensureCallService(callId: Long, mediaType: String) {
        CallConnectionTrace.mark(callId, "SERVICE_AWAIT", "")
        CallForegroundService.ensureStarted(getApplication(), callId, mediaType)
        CallConnectionTrace.mark(callId, "SERVICE_READY", "")
    }
