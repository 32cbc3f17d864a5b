/*
 * Immutable chat screen state, with defaults for an empty, unloaded conversation, replaced as a
 * whole through copy().
 */
package app.feature.chat

import app.core.ui.PresentedError

/**
 * The generated equals and hashCode compare the ByteArray avatar fields by reference, so two
 * states holding equal JPEG bytes in separate arrays are unequal.
 */
data class ChatUiState(
    val role: String = "",
    val conversationId: Long? = null,
    val otherUserId: Long? = null,
    val otherNickname: String = "对方",
    val otherAvatarKey: String? = null,
    val otherAvatarJpeg: ByteArray? = null,
    val ownAvatarKey: String? = null,
    val ownAvatarJpeg: ByteArray? = null,
    val ownNickname: String = "我",
    val conversationStatus: String = "unknown",
    val relationshipStatus: String = "unknown",
    val messages: List<ManagedChatMessage> = emptyList(),
    val timelineItems: List<ChatTimelineItem> = emptyList(),
    val composerText: String = "",
    val sendResult: String? = null,
    val boundaryNotice: String = "",
    val infoMessage: String? = null,
    val busy: Boolean = false,
    val error: PresentedError? = null,
    val nextCursor: String? = null
)
