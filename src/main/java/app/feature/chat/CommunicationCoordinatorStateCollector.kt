/*
 * Applies media-state updates to whichever call UI state holds the same call id, but only for the
 * call whose join lease is current and which is not being ended. Null states, mismatched leases
 * and ending calls are ignored. A connected or failed phase ends the ringback, and connected also
 * marks the call prepared and syncs snapshot moderation for a matching active view.
 */
package app.feature.chat

import app.core.network.CallViewData
import app.feature.call.CallForegroundLease
import app.feature.call.CallForegroundService
import app.feature.call.CallMediaPhase
import app.feature.call.CallMediaState
import app.feature.call.VideoCallUiState
import app.feature.call.VoiceCallUiState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CommunicationCoordinatorStateCollector(
    private val coordinator: CommunicationCoordinator,
) : FlowCollector<CallMediaState?> {
    override suspend fun emit(state: CallMediaState?) {
        if (state == null) return
        val lease = coordinator.joinOwnership.current ?: return
        // Example: with a lease for call 7, a state for call 9 is dropped, and a state for 7 is
        // dropped once 7 is in endingCallIds.
        if (lease.callId != state.callId || state.callId in coordinator.endingCallIds) return
        // Only the call matching the media state gets its phase updated.
        coordinator.mutableState.update { current ->
            current.copy(
                voiceCall = if (current.voiceCall.callId == state.callId) {
                    current.voiceCall.copy(mediaPhase = state.phase)
                } else {
                    current.voiceCall
                },
                videoCall = if (current.videoCall.callId == state.callId) {
                    current.videoCall.copy(mediaPhase = state.phase)
                } else {
                    current.videoCall
                },
            )
        }
        if (state.phase == CallMediaPhase.CONNECTED || state.phase == CallMediaPhase.FAILED) {
            CallForegroundService.finishRingback(state.callId)
        }
        if (state.phase == CallMediaPhase.CONNECTED) {
            coordinator.preparedCallIds += state.callId
            // Moderation sync runs only when an active view exists and belongs to this same call.
            coordinator.activeCallView?.takeIf { view -> view.callId == state.callId }?.let(coordinator::syncVideoSnapshotModeration)
        }
    }
}
