package app.feature.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.CallViewData
import app.core.network.CommunicationRepository
import app.core.ui.GlobalErrorPresenter
import app.feature.call.CallContinuationGuard
import app.feature.call.CallForegroundService
import app.feature.call.CallResultScreenAction
import app.feature.call.ManagedCallAdapter
import app.feature.call.VideoCallScreenAction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommunicationCoordinator(application: Application) : AndroidViewModel(application) {
    private val repository = CommunicationRepository()
    private val chatAdapter = ManagedChatAdapter(application)
    private val callAdapter = ManagedCallAdapter(
        context = application,
        policy = WebRtcPolicyDto(
            policyVersion = "adapter_idle",
            providerMode = "call-live-disabled-cn",
            denseTopology = true,
            allowedCodecs = listOf("opus", "h264"),
            dataChannel = true,
            failedIceRestartSeconds = 5,
            failedSessionMaxRestarts = 1,
            iceServers = emptyList(),
            configHash = "adapter_idle",
        ),
        target = "chrysler",
    )
    private val continuation = CallContinuationGuard(viewModelScope)
    private val mutableState = MutableStateFlow(CommunicationUiState())
    private var activeCallView: CallViewData? = null

    fun onSystemCallAudioState(callId: Long, muted: Boolean?, speaker: Boolean?) {
        // Both guards must pass. The system service must hold this call, and so must this
        // coordinator's active call view. A late audio callback for an ended or different call
        // then changes nothing.
        if (CallForegroundService.currentCallId != callId) return
        if (activeCallView?.callId != callId) return
        // Only mute is pushed back to the adapter. A speaker change is only mirrored in state
        // here.
        muted?.let { callAdapter.setMuted(callId, it) }
        // A null argument keeps the current value. Each of voiceCall and videoCall is changed only
        // when its own callId matches, so the other screen's state is left as is.
        mutableState.update { state ->
            state.copy(
                voiceCall = state.voiceCall.takeIf { it.callId == callId }?.let {
                    it.copy(
                        muted = muted ?: it.muted,
                        speakerEnabled = speaker ?: it.speakerEnabled,
                    )
                } ?: state.voiceCall,
                videoCall = state.videoCall.takeIf { it.callId == callId }?.let {
                    it.copy(
                        muted = muted ?: it.muted,
                        speakerEnabled = speaker ?: it.speakerEnabled,
                    )
                } ?: state.videoCall,
            )
        }
    }

    fun onSystemCallRouteFailure(callId: Long) {
        if (CallForegroundService.currentCallId != callId || activeCallView?.callId != callId) return
        updateActiveCallError(
            GlobalErrorPresenter.present(
                app.core.network.ApiResult.Failure(
                    "CLIENT_CALL_AUDIO_ROUTE_FAILED",
                    "音频控制失败，请重试。",
                    null,
                    null,
                    false,
                ),
            ),
        )
    }

    fun onVideoCallAction(action: VideoCallScreenAction) {
        // Every video action is dropped while no video call id is known.
        val callId = mutableState.value.videoCall.callId ?: return
        when (action) {
            is VideoCallScreenAction.PermissionsResult -> {
                if (action.granted) {
                    viewModelScope.launch { prepareManagedCall(callId, "video") }
                } else {
                    updateMediaPermissionError(callId, "video")
                }
            }

            is VideoCallScreenAction.BindLocalVideo -> {
                callAdapter.bindLocalVideo(callId, action.view)
            }

            is VideoCallScreenAction.BindRemoteVideo -> {
                callAdapter.bindRemoteVideo(callId, action.view)
            }

            is VideoCallScreenAction.Mute -> {
                // When the system service accepts the request, neither the adapter nor the state
                // is touched here. Only a rejected request falls back to muting the adapter
                // directly and mirroring that in state.
                val systemAudioAccepted = CallForegroundService.requestSystemMute(callId, action.muted)
                if (!systemAudioAccepted) {
                    callAdapter.setMuted(callId, action.muted)
                    mutableState.update {
                        it.copy(videoCall = it.videoCall.copy(muted = action.muted))
                    }
                }
            }

            is VideoCallScreenAction.Speaker -> {
                // Same fallback rule as Mute: adapter and state change only when the system
                // service declines.
                val systemAudioAccepted = CallForegroundService.requestSystemSpeaker(callId, action.enabled)
                if (!systemAudioAccepted) {
                    callAdapter.setSpeakerEnabled(callId, action.enabled)
                    mutableState.update {
                        it.copy(videoCall = it.videoCall.copy(speakerEnabled = action.enabled))
                    }
                }
            }

            VideoCallScreenAction.SwitchCamera -> {
                callAdapter.switchCamera(callId)
                mutableState.update { state ->
                    val facing = if (state.videoCall.cameraFacing == "front") "back" else "front"
                    state.copy(videoCall = state.videoCall.copy(cameraFacing = facing))
                }
            }

            VideoCallScreenAction.Hangup -> hangup(callId)
            // Report is accepted but does nothing.
            VideoCallScreenAction.Report -> Unit
            VideoCallScreenAction.Refresh -> refreshCall(callId)
        }
    }

    fun onCallResultAction(action: CallResultScreenAction) {
        when (action) {
            // The ledger never opens from here; this always sets the ledger error.
            CallResultScreenAction.OpenLedger -> mutableState.update {
                it.copy(
                    callResult = it.callResult.copy(
                        ledgerError = "暂时无法打开账单页，请稍后重试。",
                    ),
                )
            }
            CallResultScreenAction.BackToChat -> {
                val conversationId = mutableState.value.callResult.conversationId
                val role = mutableState.value.role
                // Without a conversation to return to, the user lands on the conversation list
                // instead.
                if (conversationId == null) {
                    mutableState.update { it.copy(route = CommunicationRoute.CONVERSATIONS) }
                } else {
                    openConversation(conversationId, role)
                }
            }
            CallResultScreenAction.Refresh -> {
                // Refresh is a no-op when the result has no call id.
                val callId = mutableState.value.callResult.callId ?: return
                refreshCall(callId)
            }
        }
    }

    fun loadConversations() {
        viewModelScope.launch {
            // Busy is set and the old error cleared before the request so the UI shows loading,
            // not a stale error.
            mutableState.update {
                it.copy(conversations = it.conversations.copy(busy = true, error = null))
            }
            when (val result = repository.conversations()) {
                is ApiResult.Success -> mutableState.update {
                    // Success replaces the whole list state, dropping any pages loaded earlier and
                    // starting again from the first page's cursor.
                    it.copy(
                        conversations = ConversationListUiState(
                            role = it.role,
                            items = result.data.items,
                            nextCursor = result.data.nextCursor,
                            providerMode = chatAdapter.providerMode,
                            boundaryNotice = chatAdapter.boundaryNotice,
                        ),
                    )
                }
                is ApiResult.Failure -> handleFailure(result) { error ->
                    mutableState.update {
                        it.copy(conversations = it.conversations.copy(busy = false, error = error))
                    }
                }
            }
        }
    }

    private fun loadMoreConversations() {
        val current = mutableState.value.conversations
        // A null cursor means the last page was reached.
        val cursor = current.nextCursor ?: return
        // Skips while any load is running, so pages are not requested twice or merged out of
        // order.
        if (current.busy) return
        viewModelScope.launch {
            mutableState.update { it.copy(conversations = it.conversations.copy(busy = true, error = null)) }
            // Pages are merged and deduplicated by conversationId, keeping the first occurrence.
            // Existing [1, 2] plus page [2, 3] gives [1, 2, 3].
            when (val result = repository.conversations(cursor)) {
                is ApiResult.Success -> mutableState.update { state ->
                    state.copy(
                        conversations = state.conversations.copy(
                            items = (state.conversations.items + result.data.items).distinctBy { it.conversationId },
                            nextCursor = result.data.nextCursor,
                            providerMode = chatAdapter.providerMode,
                            boundaryNotice = chatAdapter.boundaryNotice,
                            busy = false,
                            error = null,
                        ),
                    )
                }
                is ApiResult.Failure -> handleFailure(result) { error ->
                    mutableState.update {
                        it.copy(conversations = it.conversations.copy(busy = false, error = error))
                    }
                }
            }
        }
    }

}
