/*
 * Polls the server every three seconds while the scope is active. It opens any new incoming call
 * and refreshes the chat or conversation list on screen. A session-level failure ends the loop.
 */
package app.feature.chat

import app.core.network.ApiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.syncManagedCommunicationSession(
    enabled: Boolean,
    coordinator: CommunicationCoordinator
) {
    // When disabled, it stops alerts and the adapter once and does not poll.
    if (!enabled) {
        coordinator.stopAllIncomingCallAlerts()
        coordinator.chatAdapter.deactivate()
        return
    }
    while (isActive) {
        coordinator.tokenStore.read()
        val response = coordinator.repository.pendingIncomingCall()
        if (response is ApiResult.Success) {
            val call = response.data.call
            val state = coordinator.mutableState.value
            // Opens a call only if its id is new, and never while a voice or video call is on
            // screen.
            if (call != null &&
                call.callId != state.incomingCall.callId &&
                state.route !in setOf(CommunicationRoute.VOICE_CALL, CommunicationRoute.VIDEO_CALL)
            ) {
                coordinator.openIncomingCall(call.callId)
            }
            // Uses the state snapshot taken before openIncomingCall.
            if (state.active && state.route == CommunicationRoute.CHAT) coordinator.loadMessages(false)
            else if (state.active && state.route == CommunicationRoute.CONVERSATIONS) coordinator.loadConversations()
        } else if (response is ApiResult.Failure && response.errorCode in CommunicationCoordinator.SESSION_ERRORS) {
            // Session errors end polling; any other failure retries after the delay.
            coordinator.chatAdapter.deactivate()
            coordinator.handleFailure(response) { }
            return
        }
        delay(3_000)
    }
}
