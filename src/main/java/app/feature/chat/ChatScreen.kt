/*
 * Draws one chat conversation from a ChatUiState and reports every user intent as a
 * ChatScreenAction through onAction; it never changes state itself. ChatScreen stacks a top bar, a
 * single notice strip, a lazy timeline and either the composer or a read-only note.
 * TimelineItemContent draws each timeline row and uses the separator and grouping helpers here.
 * Both helpers compare the parsed instants of neighbouring items and treat unparseable timestamps
 * cautiously. Avatars are decoded from JPEG bytes, and a 1×1 bitmap serves as the "no image"
 * marker that bubbles detect by width.
 */
package app.feature.chat

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun ChatScreen(state: ChatUiState, onAction: (ChatScreenAction) -> Unit) {
    // The timeline comes newest first; it is shown oldest first.
    val timeline = state.timelineItems.asReversed()
    // Any status other than exactly "ended" counts as active. Active enables the call buttons, the
    // End menu item and the composer.
    val active = state.conversationStatus != "ended"
    // The key is a ByteArray, which compares by identity, so decoding reruns only when a different
    // array instance arrives.
    val ownAvatar = remember(state.ownAvatarJpeg) { avatarBitmap(state.ownAvatarJpeg) }
    val otherAvatar = remember(state.otherAvatarJpeg) { avatarBitmap(state.otherAvatarJpeg) }
    val listState = rememberLazyListState()
    var menuOpen by remember { mutableStateOf(false) }
    // This reruns whenever the item count changes. When the "earlier" row sits at index 0,
    // timeline.size is the last row's index: with 10 items, index 10 is the newest message.
    LaunchedEffect(timeline.size) { if (timeline.isNotEmpty()) listState.scrollToItem(timeline.size) }
    Column(Modifier.fillMaxSize().background(VeyaChatColors.Background).safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            ChatGlyphButton(ChatGlyph.BACK) { onAction(ChatScreenAction.Back) }
            Text(state.otherNickname, Modifier.weight(1f), color = VeyaChatColors.Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Both call buttons are disabled while busy or after the conversation ends. The media
            // type is sent as the plain string "audio" or "video".
            ChatGlyphButton(ChatGlyph.PHONE, enabled = active && !state.busy) { onAction(ChatScreenAction.StartCall("audio")) }
            ChatGlyphButton(ChatGlyph.VIDEO, enabled = active && !state.busy) { onAction(ChatScreenAction.StartCall("video")) }
            Box {
                ChatGlyphButton(ChatGlyph.MORE) { menuOpen = true }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(text = { Text("举报 / 拉黑") }, onClick = { menuOpen = false; onAction(ChatScreenAction.SafetyAction) })
                    DropdownMenuItem(text = { Text("刷新") }, onClick = { menuOpen = false; onAction(ChatScreenAction.Refresh) })
                    // Ending is offered only while the conversation is active; report and refresh
                    // stay available after it ends.
                    if (active) DropdownMenuItem(text = { Text("结束会话") }, onClick = { menuOpen = false; onAction(ChatScreenAction.End) })
                }
            }
        }
        (state.error?.message ?: state.infoMessage ?: state.sendResult)?.let { notice ->
            Text(notice, Modifier.fillMaxWidth().background(VeyaChatColors.ErrorSoft).padding(10.dp), color = VeyaChatColors.Danger, fontSize = 13.sp)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), state = listState) {
            // A non-null cursor means older history exists. The button is disabled while busy, so
            // a load cannot be requested twice in a row.
            if (state.nextCursor != null) {
                item(key = "earlier") {
                    TextButton(onClick = { onAction(ChatScreenAction.LoadEarlier) }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                        Text("查看更早的消息", color = VeyaChatColors.Secondary)
                    }
                }
            }
            // Item keys must be unique across the timeline. The reversed list is passed as both
            // items and neighbour source, so "previous" always means the older item on screen.
            items(timeline.size, key = { index -> timeline[index].key }, contentType = TimelineContentTypeLookup(timeline)) { index ->
                TimelineItemContent(timeline, timeline, state, ownAvatar, otherAvatar)(this, index)
            }
        }
        // When the conversation is ended, the composer is replaced entirely, so no text can be
        // typed or sent.
        if (active) {
            Row(Modifier.fillMaxWidth().background(VeyaChatColors.Surface).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = state.composerText,
                    onValueChange = { onAction(ChatScreenAction.TextChanged(it)) },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("说点什么…") },
                    maxLines = 4,
                )
                Spacer(Modifier.width(8.dp))
                // Sends the current composer text as is. The button is disabled for empty or
                // whitespace-only text and while busy.
                Button(
                    onClick = { onAction(ChatScreenAction.SendText(state.composerText)) },
                    enabled = state.composerText.isNotBlank() && !state.busy,
                    colors = ButtonDefaults.buttonColors(containerColor = VeyaChatColors.Primary),
                ) { Text("发送") }
            }
        } else {
            Text("会话已结束，无法继续发送消息。", Modifier.fillMaxWidth().background(VeyaChatColors.ReadOnly).padding(16.dp), color = VeyaChatColors.Secondary)
        }
    }
}

@Composable
private fun ChatGlyphButton(glyph: ChatGlyph, enabled: Boolean = true, onClick: () -> Unit) {
    // The when covers all four glyphs without an else, so adding a ChatGlyph requires a label
    // here.
    val label = when (glyph) {
        ChatGlyph.BACK -> "‹"
        ChatGlyph.PHONE -> "语音"
        ChatGlyph.VIDEO -> "视频"
        ChatGlyph.MORE -> "···"
    }
    TextButton(onClick = onClick, enabled = enabled) {
        // Only the back arrow is drawn at 26sp; the other glyphs are word labels at 14sp. Disabled
        // buttons switch to the disabled colour.
        Text(label, color = if (enabled) VeyaChatColors.Primary else VeyaChatColors.Disabled, fontSize = if (glyph == ChatGlyph.BACK) 26.sp else 14.sp)
    }
}

/**
 * Gives a 1×1 bitmap when the bytes are null or BitmapFactory cannot decode them, which yields
 * null. ChatMessageBubble reads width 1 as "no avatar".
 */
private fun avatarBitmap(jpeg: ByteArray?): ImageBitmap =
    jpeg?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap() ?: ImageBitmap(1, 1)

/**
 * Returns null instead of throwing for any text that Instant.parse rejects.
 */
private fun instant(value: String): Instant? = runCatching { Instant.parse(value) }.getOrNull()

/** A time separator goes before the first item and after a gap of more than five minutes. */
internal fun ChatTimelineItem?.showChatTimeSeparator(item: ChatTimelineItem): Boolean {
    // Returns true when there is no previous item, and also when the previous timestamp fails to
    // parse, because the elvis covers the whole chain.
    val previous = this?.let { instant(it.occurredAt) } ?: return true
    // An unparseable current timestamp never gets a separator.
    val current = instant(item.occurredAt) ?: return false
    // The gap must be strictly greater than five minutes: exactly 5:00 shows no separator, while
    // 5:01 does. A negative gap also shows none.
    return Duration.between(previous, current) > Duration.ofMinutes(5)
}

/** Messages of one sender sent within two minutes of each other are grouped. */
internal fun ChatTimelineItem?.canGroupChatMessages(item: ChatTimelineItem): Boolean {
    // Both items must carry a message, so call-only items never group with their neighbours.
    val previous = this?.message ?: return false
    val message = item.message ?: return false
    if (previous.senderId != message.senderId) return false
    val from = instant(this.occurredAt) ?: return false
    val to = instant(item.occurredAt) ?: return false
    // The limit is inclusive: a gap of exactly two minutes still groups the bubble under the
    // previous one.
    return Duration.between(from, to) <= Duration.ofMinutes(2)
}

@Composable
internal fun ChatTimeSeparator(occurredAt: String) {
    // Formats the instant in the device's zone as month-day hour:minute. If parsing fails, the raw
    // string is shown instead.
    val text = instant(occurredAt)?.let { DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(it) } ?: occurredAt
    Text(text, Modifier.fillMaxWidth().padding(vertical = 8.dp), color = VeyaChatColors.Tertiary, fontSize = 11.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
}

@Composable
internal fun ChatMessageBubble(
    message: ManagedChatMessage,
    isCurrentUser: Boolean,
    isGrouped: Boolean,
    senderLabel: String,
    peerAvatarBitmap: ImageBitmap,
) {
    // Grouped bubbles sit 2dp below the previous one instead of 10dp, so a run reads as one block.
    Row(
        Modifier.fillMaxWidth().padding(top = if (isGrouped) 2.dp else 10.dp),
        horizontalArrangement = if (isCurrentUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // A grouped bubble keeps an empty 32dp slot so its text lines up with the first bubble of
        // the run. A real image is any bitmap wider than the 1×1 placeholder; otherwise the
        // label's first character is shown in a circle.
        val avatar = @Composable {
            if (isGrouped) {
                Spacer(Modifier.size(32.dp))
            } else if (peerAvatarBitmap.width > 1) {
                Image(peerAvatarBitmap, senderLabel, Modifier.size(32.dp).clip(CircleShape))
            } else {
                Box(Modifier.size(32.dp).background(VeyaChatColors.Avatar, CircleShape), contentAlignment = Alignment.Center) {
                    Text(senderLabel.take(1), color = VeyaChatColors.AvatarInk, fontSize = 12.sp)
                }
            }
        }
        // The avatar goes on the outer edge: left for the peer, right for the current user, with a
        // 6dp gap on both sides.
        if (!isCurrentUser) avatar()
        Spacer(Modifier.width(6.dp))
        Column(horizontalAlignment = if (isCurrentUser) Alignment.End else Alignment.Start) {
            // The sender label appears only on the first bubble of a group.
            if (!isGrouped) Text(senderLabel, color = VeyaChatColors.Tertiary, fontSize = 11.sp)
            Text(
                message.text,
                Modifier.widthIn(max = 260.dp)
                    .background(if (isCurrentUser) VeyaChatColors.MyBubble else VeyaChatColors.Surface, RoundedCornerShape(14.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = VeyaChatColors.Ink,
            )
            // Only the exact status "rejected" adds this note under the bubble.
            if (message.moderationStatus == "rejected") Text("未通过审核，对方不可见", color = VeyaChatColors.Danger, fontSize = 11.sp)
        }
        Spacer(Modifier.width(6.dp))
        if (isCurrentUser) avatar()
    }
}

@Composable
internal fun ChatCallHistoryCard(call: ChatCallHistoryItem) {
    val kind = if (call.mediaType == "video") "视频通话" else "语音通话"
    // Formats the time as minutes and zero-padded seconds: 125 gives "2:05". Zero or negative
    // seconds means the call never connected.
    val detail = if (call.connectedSeconds > 0) {
        "时长 %d:%02d".format(call.connectedSeconds / 60, call.connectedSeconds % 60)
    } else {
        "未接通"
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$kind · $detail", Modifier.background(VeyaChatColors.PrimarySoft, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 6.dp), color = VeyaChatColors.Primary, fontSize = 12.sp)
    }
}
