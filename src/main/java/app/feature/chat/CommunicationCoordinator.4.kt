package app.feature.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.AdmissionRepository
import app.core.network.ApiResult
import app.core.network.CommunicationRepository
import app.core.network.ConversationListItemData
import app.core.network.ConversationTimelineItemData
import app.feature.call.CallContinuationGuard
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommunicationCoordinator(
    application: Application,
    private val repository: CommunicationRepository = CommunicationRepository(),
    private val profileRepository: AdmissionRepository = AdmissionRepository(),
) : AndroidViewModel(application) {
    private val mutableState = MutableStateFlow(CommunicationUiState())

    private val chatAdapter = ManagedChatAdapter(application)

    private val continuation = CallContinuationGuard()

    /**
     * Incremented on every avatar load; only the load holding the latest value may write state.
     */
    private var avatarLoadGeneration = 0L

    private var avatarLoadJob: Job? = null

    private var lastAcknowledgedMessageId: Long? = null

    private fun loadChatAvatars(
        conversationId: Long,
        peerId: Long,
        peerReference: String,
    ) {
        // Cancelling and bumping the generation makes any result from an earlier load fail
        // isStillCurrent, even if it arrives after cancellation.
        avatarLoadJob?.cancel(); avatarLoadGeneration++
        val generation = avatarLoadGeneration; val role = mutableState.value.role
        avatarLoadJob = viewModelScope.launch {
            when (val profile = profileRepository.currentProfile()) { is ApiResult.Success -> {
                val data = profile.data; if (isStillCurrent(generation, role, conversationId, peerId, mutableState.value)) {
                // The check runs again inside update against the state actually being replaced,
                // because the chat may change between the outer check and the write. A mismatch
                // leaves the state unchanged.
                mutableState.update { state -> state.takeIf { isStillCurrent(generation, role, conversationId, peerId, it) }?.copy(chat = state.chat.copy(ownNickname = data.nickname, ownPresetAvatarKey = if (data.avatarType == "preset") data.avatarKey else null)) ?: state }
                // The uploaded avatar is fetched only for avatarType "uploaded". Failures are
                // surfaced only for session errors; other errors leave the avatar unset.
                if (data.avatarType == "uploaded") when (val avatar = profileRepository.currentProfileAvatar()) { is ApiResult.Success -> mutableState.update { state -> state.takeIf { isStillCurrent(generation, role, conversationId, peerId, it) }?.copy(chat = state.chat.copy(ownUploadedAvatarBytes = avatar.data)) ?: state }; is ApiResult.Failure -> if (isStillCurrent(generation, role, conversationId, peerId, mutableState.value) && avatar.errorCode in SESSION_ERRORS) handleFailure(avatar) {} } } } ; is ApiResult.Failure -> if (isStillCurrent(generation, role, conversationId, peerId, mutableState.value) && profile.errorCode in SESSION_ERRORS) handleFailure(profile) {} }
            // A preset peer avatar is drawn from its key, so no download is needed.
            if (peerReference.startsWith("preset://veya/avatar/") || !isStillCurrent(generation, role, conversationId, peerId, mutableState.value)) return@launch
            when (val result = repository.peerAvatar(conversationId)) { is ApiResult.Success -> mutableState.update { state -> state.takeIf { isStillCurrent(generation, role, conversationId, peerId, it) }?.copy(chat = state.chat.copy(peerUploadedAvatarBytes = result.data)) ?: state }; is ApiResult.Failure -> if (isStillCurrent(generation, role, conversationId, peerId, mutableState.value) && result.errorCode in SESSION_ERRORS) handleFailure(result) {} }
        }
    }

    // True while no newer avatar load has started and the same chat is still open.
    private fun isStillCurrent(
        generation: Long,
        role: String,
        conversationId: Long,
        peerId: Long,
        state: CommunicationUiState,
    ): Boolean = generation == avatarLoadGeneration &&
        state.active &&
        state.role == role &&
        state.chat.conversationId == conversationId &&
        state.chat.otherUserId == peerId

    private fun showChat(item: ConversationListItemData) { lastAcknowledgedMessageId = null; mutableState.update { state -> state.copy(route = CommunicationRoute.CHAT, chat = ChatUiState(role = state.role, conversationId = item.conversationId, otherUserId = item.otherUserId, peerNickname = item.otherNickname, peerPresetAvatarKey = item.otherAvatarUrl.takeIf { it.startsWith("preset://veya/avatar/") }?.removePrefix("preset://veya/avatar/"), conversationStatus = item.conversationStatus, relationshipStatus = item.relationshipStatus, boundaryNotice = chatAdapter.boundaryNotice, busy = true)) } ; loadChatAvatars(item.conversationId, item.otherUserId, item.otherAvatarUrl) }

    /**
     * Replaces the whole timeline and cursor with the first page, discarding earlier pages already
     * loaded.
     */
    private fun loadMessages(showBusy: Boolean = true) { val id = mutableState.value.chat.conversationId ?: return; viewModelScope.launch { if (showBusy) mutableState.update { it.copy(chat = it.chat.copy(busy = true, error = null)) }; when (val result = repository.timeline(id)) { is ApiResult.Success -> { val items = result.data.items.mapNotNull(::mapTimelineItem); mutableState.update { state -> state.copy(chat = state.chat.copy(busy = false, error = null, conversationStatus = result.data.conversationStatus, relationshipStatus = result.data.relationshipStatus, timelineItems = items, messages = items.mapNotNull { it.message }, nextCursor = result.data.nextCursor)) } } ; is ApiResult.Failure -> handleFailure(result) { presented -> mutableState.update { state -> state.copy(chat = state.chat.copy(busy = false, error = presented)) } } } } }

    /**
     * Stops when no chat is open, when nextCursor is null (no older page), or while a load is in
     * flight. Older items go after the current ones, and distinctBy keeps the first occurrence, so
     * on overlap the loaded entry wins.
     */
    private fun loadEarlierMessages() { val id = mutableState.value.chat.conversationId ?: return; val cursor = mutableState.value.chat.nextCursor ?: return; if (mutableState.value.chat.busy) return; viewModelScope.launch { mutableState.update { it.copy(chat = it.chat.copy(busy = true, error = null)) }; when (val result = repository.timelineByCursor(id, cursor)) { is ApiResult.Success -> { val older = result.data.items.mapNotNull(::mapTimelineItem); mutableState.update { state -> val timeline = (state.chat.timelineItems + older).distinctBy { it.key }; state.copy(chat = state.chat.copy(busy = false, error = null, conversationStatus = result.data.conversationStatus, relationshipStatus = result.data.relationshipStatus, timelineItems = timeline, messages = timeline.mapNotNull { it.message }, nextCursor = result.data.nextCursor)) } } ; is ApiResult.Failure -> handleFailure(result) { presented -> mutableState.update { state -> state.copy(chat = state.chat.copy(busy = false, error = presented)) } } } } }

    /**
     * Keys are prefixed by kind, so a message and a call sharing an itemId stay distinct when
     * pages are merged. Unknown kinds and items missing their payload are dropped.
     */
    private fun mapTimelineItem(item: ConversationTimelineItemData): ChatTimelineItem? = when (item.kind) { "message" -> item.message?.let { ChatTimelineItem("message:${item.itemId}", item.occurredAt, message = chatAdapter.mapServerMessage(it)) }; "call" -> item.call?.let { ChatTimelineItem("call:${item.itemId}", item.occurredAt, call = ChatCallHistoryItem(it.callId, it.callerId, it.calleeId, it.mediaType, it.connectedSeconds, it.endReason)) }; else -> null }

}
