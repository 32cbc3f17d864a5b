/*
 * Draws one lazy-list row: a time separator when the previous item calls for one, then a message
 * bubble and/or a call card for the item. The current item comes from items, but its predecessor
 * comes from displayTimeline.
 */
package app.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap

internal class TimelineItemContent(
    private val items: List<ChatTimelineItem>,
    private val displayTimeline: List<ChatTimelineItem>,
    private val state: ChatUiState,
    private val ownAvatarBitmap: ImageBitmap,
    private val otherAvatarBitmap: ImageBitmap,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // At index 0 getOrNull yields null, so the separator and grouping checks run on a null
        // receiver.
        val previousItem = displayTimeline.getOrNull(index - 1)
        if (previousItem.showChatTimeSeparator(item)) {
            ChatTimeSeparator(item.occurredAt)
        }
        item.message?.let { message ->
            val isCurrentUser = state.otherUserId == null || message.senderId != state.otherUserId
            val isGrouped = previousItem.canGroupChatMessages(item)
            ChatMessageBubble(
                message = message,
                isCurrentUser = isCurrentUser,
                isGrouped = isGrouped,
                senderLabel = if (isCurrentUser) state.ownNickname else state.otherNickname,
                peerAvatarBitmap = if (isCurrentUser) ownAvatarBitmap else otherAvatarBitmap,
            )
        }
        // Message and call are checked separately, so one item can show both.
        item.call?.let { call ->
            ChatCallHistoryCard(call = call)
        }
    }
}
