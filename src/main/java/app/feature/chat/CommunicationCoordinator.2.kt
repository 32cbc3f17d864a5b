package app.feature.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.CommunicationRepository
import app.core.network.SecureTokenStore
import app.feature.call.CallConfirmScreenAction
import app.feature.call.CallContinuationGuard
import app.feature.call.CallForegroundService
import app.feature.call.IncomingCallScreenAction
import app.feature.call.ManagedCallAdapter
import app.feature.call.VoiceCallScreenAction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the conversation list, chat, call confirm, incoming call and voice call screens from one
 * state flow.
 */
class CommunicationCoordinator(application: Application) : AndroidViewModel(application) {
    private val tokenStore = SecureTokenStore(application.applicationContext)
    private val repository = CommunicationRepository(tokenStore)
    private val chatAdapter = ManagedChatAdapter()
    private val callAdapter = ManagedCallAdapter()
    private val mutableState = MutableStateFlow(CommunicationUiState())
    /**
     * Counts continuation invalidations. A reject advances it.
     */
    private var continuationEpoch = 0L
    private var continuationRequestBusy = false
    private val continuation = CallContinuationGuard()

    fun openConversation(conversationId: Long, role: String) {
        // Loading is set and the session flag cleared before the asynchronous lookup, so the
        // screen reflects the new role right away.
        mutableState.update {
            it.copy(
                loading = true,
                role = role,
                sessionRequired = false,
            )
        }
        viewModelScope.launch {
            tokenStore.read()
            // The cached list is read inside the coroutine, after the token read, not when the
            // call starts.
            val items = mutableState.value.conversations.items
            // Prefer the already loaded list; otherwise fetch the list and look it up there.
            val seed = items.firstOrNull { it.conversationId == conversationId } ?: when (
                val loaded = repository.conversations()
            ) {
                is ApiResult.Success -> loaded.data.items.firstOrNull { it.conversationId == conversationId }
                is ApiResult.Failure -> {
                    // A failed fetch yields null, so the not-found branch below also runs and
                    // triggers a fresh list load.
                    handleFailure(loaded) { error ->
                        mutableState.update { state ->
                            state.copy(
                                route = CommunicationRoute.CONVERSATIONS,
                                conversations = state.conversations.copy(
                                    loading = false,
                                    error = error,
                                ),
                            )
                        }
                    }
                    null
                }
            }
            // The id was not found in the cached or fetched list, so the screen falls back to the
            // conversation list with the boundary notice.
            if (seed == null) {
                mutableState.update { state ->
                    state.copy(
                        route = CommunicationRoute.CONVERSATIONS,
                        conversations = state.conversations.copy(
                            boundaryNotice = chatAdapter.boundaryNotice,
                            loading = false,
                        ),
                    )
                }
                loadConversations()
            } else {
                showChat(seed)
                loadMessages()
            }
        }
    }

    fun onConversationListAction(action: ConversationListScreenAction) {
        when (action) {
            is ConversationListScreenAction.OpenConversation -> {
                val selected = mutableState.value.conversations.items.firstOrNull { it.conversationId == action.conversationId }
                // Selecting an id that is not in the current list does nothing.
                if (selected != null) {
                    showChat(selected)
                    loadMessages()
                }
            }
            ConversationListScreenAction.Refresh -> loadConversations()
            ConversationListScreenAction.LoadMore -> loadMoreConversations()
            ConversationListScreenAction.Back -> closeToAuthorizedHome()
        }
    }

    fun onChatAction(action: ChatScreenAction) {
        when (action) {
            is ChatScreenAction.TextChanged -> mutableState.update {
                // Editing the draft clears any earlier input error or notice.
                it.copy(
                    chat = it.chat.copy(draftText = action.value, inputError = null, inputNotice = null),
                )
            }
            is ChatScreenAction.SendText -> sendText(action.text)
            is ChatScreenAction.Read -> acknowledgeRead(action.messageId, reload = true)
            is ChatScreenAction.StartCall -> openCallConfirm(action.callType)
            ChatScreenAction.LoadEarlier -> loadEarlierMessages()
            ChatScreenAction.Refresh -> loadMessages()
            ChatScreenAction.End -> endConversation()
            ChatScreenAction.SafetyAction -> mutableState.update {
                it.copy(
                    chat = it.chat.copy(bottomMessage = "暂时无法打开举报/拉黑，请刷新后重试。"),
                )
            }
            ChatScreenAction.Back -> {
                mutableState.update {
                    it.copy(
                        route = CommunicationRoute.CONVERSATIONS,
                    )
                }
                // Returning to the list always reloads it.
                loadConversations()
            }
        }
    }

    fun onCallConfirmAction(action: CallConfirmScreenAction) {
        when (action) {
            is CallConfirmScreenAction.Quote -> requestQuote(action.callType)
            CallConfirmScreenAction.Confirm -> confirmCall()
            CallConfirmScreenAction.Recharge -> mutableState.update {
                it.copy(
                    callConfirm = it.callConfirm.copy(
                        error = "暂时无法打开充值页，请返回后重试。",
                    ),
                )
            }
            // Refresh re-quotes using the call type already stored on the confirm state.
            CallConfirmScreenAction.Refresh -> requestQuote(mutableState.value.callConfirm.callType)
            CallConfirmScreenAction.Back -> {
                val callId = mutableState.value.callConfirm.callId
                // Leaving is ignored while a call continuation is pending.
                if (!continuationRequestBusy && continuation.current == null) {
                    // With no call id there is no call to end, so only the route changes.
                    // Otherwise leaving goes through hangup.
                    if (callId == null) {
                        mutableState.update {
                            it.copy(
                                route = CommunicationRoute.CHAT,
                            )
                        }
                    } else {
                        hangup(callId)
                    }
                }
            }
        }
    }

    fun onIncomingCallAction(action: IncomingCallScreenAction) {
        val latestCallId = mutableState.value.incomingCall.callId
        if (latestCallId != null && (
                action == IncomingCallScreenAction.Accept ||
                    action == IncomingCallScreenAction.Reject
            )
        ) {
            // The alert stops only on Accept or Reject, and before either is handled. Refresh and
            // Recharge leave it running.
            stopIncomingCallAlert(latestCallId)
        }
        when (action) {
            IncomingCallScreenAction.Accept -> beginCallContinuation(incoming = true)
            IncomingCallScreenAction.Reject -> {
                // Reject invalidates any pending continuation. The epoch advances, the busy flag
                // clears, and a held lease's token is cleared before the rejection is sent.
                continuationEpoch += 1
                continuationRequestBusy = false
                continuation.current?.let { previousLease ->
                    previousLease.token?.let { clearContinuation(it) }
                }
                respondIncomingCall("reject")
            }
            // Recharge is accepted but has no effect on this screen.
            IncomingCallScreenAction.Recharge -> Unit
            IncomingCallScreenAction.Refresh -> latestCallId?.let { openIncomingCall(it) }
        }
    }

    fun onVoiceCallAction(action: VoiceCallScreenAction) {
        // Voice call actions are dropped while no call id is present.
        val callId = mutableState.value.voiceCall.callId ?: return
        when (action) {
            is VoiceCallScreenAction.PermissionsResult ->
                if (action.granted) {
                    viewModelScope.launch { prepareManagedCall(callId, "audio") }
                }
                else updateMediaPermissionError(callId, "audio")
            is VoiceCallScreenAction.Mute ->
                if (!CallForegroundService.requestSystemMute(callId, action.muted)) {
                    callAdapter.setMuted(callId, action.muted)
                    mutableState.update {
                        it.copy(
                            voiceCall = it.voiceCall.copy(isMuted = action.muted),
                        )
                    }
                }
            is VoiceCallScreenAction.Speaker ->
                if (!CallForegroundService.requestSystemSpeaker(callId, action.enabled)) {
                    callAdapter.setSpeakerEnabled(callId, action.enabled)
                    mutableState.update {
                        it.copy(
                            voiceCall = it.voiceCall.copy(isSpeakerEnabled = action.enabled),
                        )
                    }
                }
            VoiceCallScreenAction.Hangup -> hangup(callId)
            VoiceCallScreenAction.Refresh -> refreshCall(callId)
        }
    }

}
