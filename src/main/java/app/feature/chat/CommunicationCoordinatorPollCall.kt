/*
 * Polls one call's state every two seconds until the scope is cancelled, the call reaches a
 * terminal status, or a session error arrives. Each successful read is fed into the coordinator's
 * call view.
 */
package app.feature.chat

import app.core.network.ApiResult
import app.feature.call.AppVisibilityRegistry
import app.feature.call.CallConnectionTrace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CommunicationCoordinator.pollCall(callId: Long, scope: CoroutineScope) {
        while (scope.isActive) {
            CallConnectionTrace.mark(callId, "POLL_REQUEST", "fg=${AppVisibilityRegistry.foreground}")
            when (val result = repository.call(callId)) {
                is ApiResult.Success -> {
                    CallConnectionTrace.mark(callId, "POLL_SUCCESS", "status=${result.data.status}")
                    applyCallView(result.data)
                    // Stop polling at a terminal status, because the call state will not change
                    // after that.
                    if (result.data.status in CommunicationCoordinator.TERMINAL_CALL_STATUSES) return
                }
                is ApiResult.Failure -> {
                    // Pairs the error with this call id, so a stored failure can be matched to the
                    // call it came from.
                    handleFailure(result) { callReadFailure = callId to it; updateActiveCallError(it) }
                    if (result.errorCode in CommunicationCoordinator.SESSION_ERRORS) return
                }
            }
            CallConnectionTrace.mark(callId, "POLL_DELAY", "")
            delay(2_000)
            CallConnectionTrace.mark(callId, "POLL_DELAY_END", "")
        }
    }
