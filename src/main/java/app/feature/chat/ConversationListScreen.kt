/*
 * Draws the conversation list from a ConversationListUiState and sends refresh, paging and row
 * intents through onAction. Navigation away goes through the onBack and onSettings callbacks. The
 * lazy list shows, in order, an optional error banner, an empty-state text, one ConversationRow
 * per item and a load-more entry. ConversationRow derives its avatar colour and subtitle from the
 * conversation's status and last-message time. ConversationErrorBanner draws the error with its
 * recovery button.
 */
package app.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.core.network.ConversationListItemData
import app.core.ui.PresentedError

@Composable
fun ConversationListScreen(
    state: ConversationListUiState,
    onAction: (ConversationListScreenAction) -> Unit,
    onBack: () -> Unit,
    onSettings: () -> Unit,
) {
    val items = state.items
    Column(Modifier.fillMaxSize().background(VeyaConversationColors.background).safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("消息", Modifier.weight(1f).padding(start = 8.dp), color = VeyaConversationColors.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // Refresh is disabled while busy so that requests do not overlap.
            TextButton(onClick = { onAction(ConversationListScreenAction.Refresh) }, enabled = !state.busy) {
                Text("刷新", color = VeyaConversationColors.primary)
            }
        }
        if (state.boundaryNotice.isNotBlank()) {
            Text(state.boundaryNotice, Modifier.padding(horizontal = 20.dp), color = VeyaConversationColors.tertiary, fontSize = 11.sp)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp)) {
            // The error banner is always the first list entry, above any rows that are still
            // shown.
            if (state.error != null) {
                item(key = "error") { ConversationErrorBannerItem(state.error, state, onAction)(this) }
            }
            // The empty text appears only when nothing is loading and nothing failed, so a load in
            // progress or a failed load is never shown as "no conversations".
            if (items.isEmpty() && !state.busy && state.error == null) {
                item(key = "empty") {
                    Text("还没有会话。匹配成功后，会话会出现在这里。", Modifier.padding(vertical = 40.dp, horizontal = 8.dp), color = VeyaConversationColors.secondary)
                }
            }
            // Rows are keyed by conversationId, which must be unique in items. NullContentType
            // puts every row in one content type.
            items(
                items.size,
                ItemKeyLookup({ it.conversationId }, items),
                ItemContentTypeLookup(NullContentType, items),
            ) { index -> ConversationListItemContent(items, state, onAction)(this, index) }
            // Load-more appears only while a next cursor exists.
            if (state.nextCursor != null) {
                item(key = "more") { LoadMoreButtonItem(state, onAction)(this) }
            }
        }
        // Meet calls onBack, Messages refreshes the current list, and Profile calls onSettings.
        // Only Messages is drawn in the primary colour, marking it as the current tab.
        Row(Modifier.fillMaxWidth().background(Color.White).padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            BottomNavIcon.entries.forEach { icon ->
                val label = when (icon) {
                    BottomNavIcon.Meet -> "遇见"
                    BottomNavIcon.Messages -> "消息"
                    BottomNavIcon.Profile -> "我的"
                }
                TextButton(onClick = {
                    when (icon) {
                        BottomNavIcon.Meet -> onBack()
                        BottomNavIcon.Messages -> onAction(ConversationListScreenAction.Refresh)
                        BottomNavIcon.Profile -> onSettings()
                    }
                }) {
                    Text(label, color = if (icon == BottomNavIcon.Messages) VeyaConversationColors.primary else VeyaConversationColors.secondary)
                }
            }
        }
    }
}

/** One conversation: the other user's initial, nickname, status and unread count. */
@Composable
internal fun ConversationRow(data: ConversationListItemData, enabled: Boolean, onClick: () -> Unit) {
    // Any status other than exactly "active" counts as ended here. ChatScreen instead treats only
    // "ended" as finished.
    val ended = data.conversationStatus != "active"
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(48.dp).background(if (ended) VeyaConversationColors.endedAvatar else VeyaConversationColors.primarySoft, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(data.otherNickname.take(1), color = VeyaConversationColors.inkSoft, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(data.otherNickname, color = VeyaConversationColors.ink, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // For an ISO timestamp, taking 16 characters keeps the date, hour and minute and drops
            // seconds and zone; the T separator becomes a space.
            Text(
                if (ended) "会话已结束" else data.lastMessageAt?.let { "最近消息 ${it.take(16).replace('T', ' ')}" } ?: "开始聊天吧",
                color = VeyaConversationColors.secondary,
                fontSize = 12.sp,
            )
        }
        // The badge appears only for positive unread counts; zero shows nothing.
        if (data.unreadCount > 0) {
            Box(Modifier.background(VeyaConversationColors.primary, RoundedCornerShape(10.dp)).padding(horizontal = 7.dp, vertical = 2.dp)) {
                Text(data.unreadCount.toString(), color = Color.White, fontSize = 11.sp)
            }
        }
    }
}

/** The list's error with its recovery label; the button sends Refresh. */
@Composable
internal fun ConversationErrorBanner(error: PresentedError?, busy: Boolean, onRefresh: () -> Unit) {
    // A null error draws nothing, so callers can pass the error through unchecked.
    if (error == null) return
    Row(
        Modifier.fillMaxWidth().background(VeyaConversationColors.errorSoft, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(error.message, Modifier.weight(1f), color = VeyaConversationColors.errorInk, fontSize = 13.sp)
        // Without a recovery label, the button reads "刷新". It calls onRefresh and is disabled
        // while busy.
        TextButton(onClick = onRefresh, enabled = !busy) { ConversationErrorBannerLabel(error.recoveryLabel ?: "刷新")(this) }
    }
}
