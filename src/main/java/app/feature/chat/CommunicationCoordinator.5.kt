package app.feature.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.CommunicationRepository
import app.feature.call.CallConfirmUiState
import app.feature.call.CallContinuationGuard
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommunicationCoordinator(application: Application) : AndroidViewModel(application) {
    private val repository = CommunicationRepository(
        createAuthedCommunicationService(ManagedResourceSessionStore.current())
    )
    private val chatAdapter = ManagedChatAdapter()
    private val mutableState = MutableStateFlow(CommunicationUiState())
    private val continuation = CallContinuationGuard(viewModelScope)
    private var lastAcknowledgedMessageId: Long? = null

    // Marks the first message from the other user as read, unless it was already acknowledged.
    fun autoAcknowledgeLatest(messages: List<ManagedChatMessage>) {
        val otherUserId = mutableState.value.chat.otherUserId ?: return
        // Takes the first entry in list order whose sender is the other user. Own messages are
        // never acknowledged.
        val latestIncoming = messages.firstOrNull { it.senderId == otherUserId } ?: return
        // The id is recorded only after a successful acknowledgement, so a failed one is retried
        // on the next call with the same list.
        if (latestIncoming.messageId != lastAcknowledgedMessageId) {
            // With reload off, a success does not fetch messages again, and a failure is not shown
            // to the user.
            acknowledgeRead(latestIncoming.messageId, reload = false)
        }
    }

    private fun handleMessageCreatedSignal(signal: ManagedMessageCreatedSignal) {
        val state = mutableState.value
        when {
            // While in a chat, signals for any other conversation are ignored. Routes other than
            // CHAT and CONVERSATIONS ignore the signal too.
            state.route == CommunicationRoute.CHAT && state.chat.conversationId == signal.conversationId -> {
                loadMessages(showBusy = false)
            }

            state.route == CommunicationRoute.CONVERSATIONS -> loadConversations()
        }
    }

    private fun handleConversationEndedSignal(signal: ManagedConversationEndedSignal) {
        val state = mutableState.value
        when {
            state.route == CommunicationRoute.CHAT && state.chat.conversationId == signal.conversationId -> {
                loadMessages(showBusy = false)
            }

            state.route == CommunicationRoute.CONVERSATIONS -> loadConversations()
        }
    }

    private fun sendText(text: String) {
        val chat = mutableState.value.chat
        val conversationId = chat.conversationId ?: return
        val otherUserId = chat.otherUserId ?: return
        val trimmed = text.trim()
        // Limits apply to the trimmed text. Blank or over-500-character input returns silently,
        // with no error in state.
        if (trimmed.isEmpty() || trimmed.length > 500) return
        viewModelScope.launch {
            mutableState.update { it.copy(chat = it.chat.copy(sending = true, userMessage = null, error = null)) }
            // Every call generates a new client id, so resending the same text counts as a
            // separate send.
            when (val result = repository.sendMessage(conversationId, otherUserId, "android-${UUID.randomUUID()}", trimmed)) {
                is ApiResult.Success -> {
                    val data = result.data
                    // A server-supplied userMessage wins. The local fallback appears only for a
                    // "rejected" status with no message.
                    val message = data.userMessage ?: if (data.moderationStatus == "rejected") {
                        "这条消息未发送，请调整内容后重试"
                    } else null
                    // The draft is cleared on any success, including a moderation rejection.
                    mutableState.update { it.copy(chat = it.chat.copy(sending = false, draft = "", userMessage = message)) }
                    loadMessages()
                }
                is ApiResult.Failure -> handleFailure(result) { presented ->
                    mutableState.update { it.copy(chat = it.chat.copy(sending = false, error = presented)) }
                }
            }
        }
    }

    private fun acknowledgeRead(messageId: Long, reload: Boolean) {
        val conversationId = mutableState.value.chat.conversationId ?: return
        viewModelScope.launch {
            when (val result = repository.acknowledgeRead(conversationId, messageId)) {
                is ApiResult.Success -> {
                    lastAcknowledgedMessageId = messageId
                    if (reload) loadMessages(showBusy = false)
                }

                is ApiResult.Failure -> if (reload) handleFailure(result) { presented ->
                    mutableState.update { it.copy(chat = it.chat.copy(error = presented)) }
                }
            }
        }
    }

    private fun endConversation() {
        val conversationId = mutableState.value.chat.conversationId ?: return
        viewModelScope.launch {
            mutableState.update { it.copy(chat = it.chat.copy(sending = true, error = null)) }
            when (val result = repository.endConversation(conversationId)) {
                is ApiResult.Success -> {
                    mutableState.update { it.copy(route = CommunicationRoute.CONVERSATIONS) }
                    loadConversations()
                }

                is ApiResult.Failure -> handleFailure(result) { presented ->
                    mutableState.update { it.copy(chat = it.chat.copy(sending = false, error = presented)) }
                }
            }
        }
    }

    private fun openCallConfirm(callType: String) {
        val role = mutableState.value.role
        // Any other role or call type leaves the route unchanged.
        if (role !in setOf("male", "female") || callType !in setOf("audio", "video")) return
        val chat = mutableState.value.chat
        mutableState.update {
            it.copy(
                route = CommunicationRoute.CALL_CONFIRM,
                callConfirm = CallConfirmUiState(
                    conversationId = chat.conversationId,
                    otherNickname = chat.otherNickname,
                    callType = callType,
                    providerMode = chatAdapter.providerMode,
                    role = role,
                )
            )
        }
        // This must run after the state update, because requestQuote reads conversationId from
        // callConfirm. With no conversation, the screen opens without a quote.
        requestQuote(callType)
    }

    private fun requestQuote(callType: String) {
        val conversationId = mutableState.value.callConfirm.conversationId ?: return
        viewModelScope.launch {
            mutableState.update {
                it.copy(
                    callConfirm = it.callConfirm.copy(
                        callType = callType,
                        quote = null,
                        quoteLoading = true,
                        error = null,
                    )
                )
            }
            when (val result = repository.createCallQuote(conversationId, callType)) {
                is ApiResult.Success -> mutableState.update {
                    it.copy(callConfirm = it.callConfirm.copy(quoteLoading = false, quote = result.data))
                }

                is ApiResult.Failure -> handleFailure(result) { presented ->
                    mutableState.update { it.copy(callConfirm = it.callConfirm.copy(quoteLoading = false, error = presented)) }
                }
            }
        }
    }

    private fun confirmCall() {
        beginCallContinuation(incoming = false)
    }

}
