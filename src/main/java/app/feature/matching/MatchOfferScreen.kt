/*
 * Renders a bottom sheet for accepting or rejecting an incoming match offer, drawn over a faded
 * static home backdrop and a dark scrim. MatchOfferScreen keeps a per-second countdown based on
 * the offer's expiry. It picks the sheet body from state.resolution: the decision form while that
 * value is null or not recognised, and otherwise one of the outcome panels. Every user choice
 * leaves the screen only as a MatchOfferScreenAction passed to onAction, and the countdown itself
 * sends Refresh once it reaches zero. The composables share the private palette and the
 * offerSecondsRemaining helper, and all other data comes in through the state argument.
 */
package app.feature.matching

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Private palette shared by the composables in this file; a few one-off colours are still written
 * inline where they are used.
 */
private val F012Background = Color(0xFFF7F6F3)
private val F012Surface = Color(0xFFFFFFFF)
private val F012Subtle = Color(0xFFF1F0ED)
private val F012Ink = Color(0xFF18181B)
private val F012Secondary = Color(0xFF686870)
private val F012Divider = Color(0xFFE6E4DF)
private val F012Primary = Color(0xFF6558E8)
private val F012PrimaryPressed = Color(0xFF5145CA)
private val F012PrimarySoft = Color(0xFFEEECFF)
private val F012Accent = Color(0xFFE96868)
private val F012Success = Color(0xFF1F7A55)
private val F012Danger = Color(0xFFB93A48)

@Composable
fun MatchOfferScreen(state: MatchOfferUiState, onAction: (MatchOfferScreenAction) -> Unit) {
    // Seconds left, seeded when the screen is first composed and seeded again whenever the offer
    // id or expiry changes. Resolution is not a key, so resolving the offer keeps the last counted
    // value instead of resetting it.
    var remaining by remember(
        state.offerId,
        state.expiresAt,
    ) { mutableLongStateOf(offerSecondsRemaining(state.expiresAt, state.remainingSeconds)) }
    // Restarts whenever the offer, its expiry or its resolution changes. Once resolution is
    // non-null nothing counts down, so a resolved panel never triggers Refresh from here.
    LaunchedEffect(state.offerId, state.expiresAt, state.resolution) {
        if (state.resolution != null) {
            return@LaunchedEffect
        }
        // Each pass recomputes from the wall clock rather than decrementing, so late ticks do not
        // drift. With the expiry 30 s ahead, the values run 30, 29 and so on, and the pass that
        // sees 0 sends Refresh once and leaves the loop. The block reads the state captured at
        // launch, so if expiresAt does not parse, the value stays at that launch-time
        // remainingSeconds until a key changes. A fallback of 0 refreshes at once.
        while (true) {
            remaining = offerSecondsRemaining(state.expiresAt, state.remainingSeconds)
            if (remaining <= 0) {
                onAction(MatchOfferScreenAction.Refresh)
                break
            }
            delay(1000L)
        }
    }
    // Full-screen stack drawn back to front: backdrop, then scrim, then the sheet, which
    // contentAlignment pins to the bottom.
    Box(
        Modifier
            .fillMaxSize()
            .background(F012Background),
        contentAlignment = Alignment.BottomCenter,
    ) {
        FemaleHomeBackdrop()
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.28f)),
        )
        // The sheet is inset 14 dp on every side plus the navigation bar inset, so its bottom edge
        // clears the system bar.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 14.dp)
                .navigationBarsPadding(),
            shape = RoundedCornerShape(30.dp),
            color = F012Surface,
            shadowElevation = 10.dp,
        ) {
            // Resolution is matched as plain strings. The three outcomes that are not "accepted"
            // share ResolvedContent and all send Dismiss, while "accepted" shows a panel with no
            // button. Null or any unlisted string falls through to the decision form. The
            // countdown effect stops for any non-null value, so an unlisted string shows the form
            // with a frozen timer.
            when (state.resolution) {
                "accepted" -> AcceptedContent(state.maleNickname)
                "rejected" -> ResolvedContent(
                    symbol = "—",
                    title = "已跳过这次邀请",
                    message = "你仍然可以继续接收新的匹配。",
                    onClick = { onAction(MatchOfferScreenAction.Dismiss) },
                )

                "expired" -> ResolvedContent(
                    symbol = "⌛",
                    title = "这次邀请已经结束",
                    message = "不用处理了，你仍然可以继续接收新的匹配。",
                    onClick = { onAction(MatchOfferScreenAction.Dismiss) },
                )

                "accepted_pending" -> {
                    ResolvedContent(
                        symbol = "✓",
                        title = "认识成功",
                        message = "聊天入口暂时没有准备好，可以从消息列表继续。",
                        onClick = { onAction(MatchOfferScreenAction.Dismiss) },
                    )
                }

                else -> OfferDecisionContent(state, remaining, onAction)
            }
        }
    }
}

/**
 * Static imitation of the home screen shown behind the sheet. All its text is drawn at reduced
 * alpha, and the 292 dp block is an empty translucent card. Nothing here reads state or sends
 * actions.
 */
@Composable
private fun FemaleHomeBackdrop() {
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(horizontal = 24.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "微遇 / VEYA",
            color = F012Secondary.copy(alpha = 0.64f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.4.sp,
        )
        Spacer(Modifier.height(54.dp))
        Text(
            "此刻，想认识新的人吗？",
            color = F012Ink.copy(alpha = 0.44f),
            fontSize = 29.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 34.sp,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "你正在接收新匹配。已有聊天不会因此被结束。",
            color = F012Secondary.copy(alpha = 0.46f),
            fontSize = 14.sp,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(30.dp))
        Surface(
            Modifier
                .fillMaxWidth()
                .height(292.dp),
            shape = RoundedCornerShape(28.dp),
            color = Color.White.copy(alpha = 0.42f),
        ) {}
    }
}

/**
 * Decision form for an open offer. Each button sends its action tagged with state.offerId and
 * leaves the outcome to the caller, which is expected to update busy, error and resolution.
 */
@Composable
private fun OfferDecisionContent(
    state: MatchOfferUiState,
    remaining: Long,
    onAction: (MatchOfferScreenAction) -> Unit,
) {
    // Any mode other than the exact string "designated" counts as an ordinary match; the flag
    // switches the badge label and the explanation text.
    val designated = state.mode == "designated"
    val female = state.maleNickname.ifBlank { "一位新朋友" }
    // The avatar letter is the first character of the trimmed display name, so "  Abc" gives "A".
    val initial = female.trim().firstOrNull()?.toString() ?: "V"
    // Accept needs both !busy and a positive countdown, while decline and retry need only !busy.
    // For example, busy = false with remaining = 0 disables accept but leaves decline active.
    val enabled = !state.busy && remaining > 0
    Column(
        Modifier.padding(start = 22.dp, end = 22.dp, top = 12.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // Drag-handle pill; the 999 dp radius only makes its ends fully round.
            Box(
                Modifier
                    .size(40.dp, 4.dp)
                    .background(F012Divider, RoundedCornerShape(999.dp)),
            )
        }
        Spacer(Modifier.height(18.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "NEW MATCH",
                color = F012Primary,
                fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 1.5.sp,
            )
            Surface(shape = RoundedCornerShape(999.dp), color = F012Subtle) {
                Row(
                    Modifier.padding(horizontal = 11.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(7.dp)
                            .background(F012Accent, RoundedCornerShape(999.dp)),
                    )
                    Spacer(Modifier.width(6.dp))
                    // Clamped again at display time, so the chip never shows a negative number
                    // whatever value is passed in.
                    Text("${remaining.coerceAtLeast(0)} 秒", color = F012Secondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Spacer(Modifier.height(22.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(
                Modifier.size(76.dp),
                shape = RoundedCornerShape(24.dp),
                color = Color(0xFFE9E5DE),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(initial, color = Color(0xFF5D5A55), fontSize = 28.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.width(16.dp))
            Column {
                Text(female, color = F012Ink, fontSize = 25.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 29.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(8.dp))
                Surface(shape = RoundedCornerShape(999.dp), color = F012PrimarySoft) {
                    Text(
                        if (designated) "已指定" else "已匹配",
                        color = F012Secondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        Text("有人想认识你，愿意聊聊吗？", color = F012Ink, fontSize = 21.sp, fontWeight = FontWeight.Bold, lineHeight = 29.sp)
        Spacer(Modifier.height(8.dp))
        Text(
            if (designated) "他在可发现列表里看到了你，并主动发来邀请。是否开始对话，由你决定。" else "你们刚好在此刻遇见。是否开始一段新的对话，由你决定。",
            color = F012Secondary,
            fontSize = 14.sp,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(14.dp))
        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFFF8F7F4),
        ) {
            Row(
                Modifier.padding(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text("🛡", fontSize = 13.sp)
                Spacer(Modifier.width(8.dp))
                Text(
                    "微信等选填，建议先在微遇聊天，习惯后再交换。",
                    color = F012Secondary,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }
        }
        // This error banner and the Retry button further down appear together, only while
        // state.error is non-null. The error's content is never shown, only a fixed message.
        if (state.error != null) {
            Spacer(Modifier.height(12.dp))
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color(0xFFFDECEC)) {
                Row(Modifier.padding(13.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("🤔", fontSize = 23.sp)
                    Spacer(Modifier.width(10.dp))
                    Text("操作没有成功，请稍后重试。", color = F012Danger, fontSize = 12.sp, lineHeight = 18.sp)
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        Button(
            onClick = { onAction(MatchOfferScreenAction.Accept(state.offerId)) },
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            enabled = enabled,
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = F012Primary,
                disabledContainerColor = F012Primary.copy(alpha = 0.32f),
            ),
        ) {
            // The spinner shows while busy unless retryDecision is exactly false. Null or true
            // both show the spinner, while false keeps the label inside the disabled button.
            if (state.busy && state.retryDecision != false) {
                CircularProgressIndicator(
                    Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                Text("认识一下", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
        // Decline stays usable after the countdown reaches 0, since only busy disables it.
        TextButton(
            onClick = { onAction(MatchOfferScreenAction.Reject(state.offerId)) },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = !state.busy,
        ) { Text("不，谢谢", color = F012Secondary, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
        if (state.error != null) {
            // Retry carries no offer id, so which operation is repeated is decided by whoever
            // handles the action.
            TextButton(onClick = { onAction(MatchOfferScreenAction.Retry) }, Modifier.fillMaxWidth(), enabled = !state.busy) { Text("重试") }
        }
    }
}

/**
 * Panel for the accepted outcome. It has no button and sends no action, so the screen only moves
 * on when the caller changes state.
 */
@Composable
private fun AcceptedContent(female: String) {
    // A blank nickname is replaced by a generic word so the message still reads as a sentence.
    val name = female.ifBlank { "对方" }
    Column(
        Modifier.padding(horizontal = 22.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(Modifier.size(64.dp), shape = RoundedCornerShape(22.dp), color = Color(0xFFEAF5EF)) {
            Box(contentAlignment = Alignment.Center) {
                Text("✓", color = F012Success, fontSize = 29.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
        Spacer(Modifier.height(16.dp))
        Text("认识成功", color = F012Ink, fontSize = 23.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(9.dp))
        Text("正在进入和 $name 的聊天……", color = F012Secondary, fontSize = 14.sp, lineHeight = 22.sp)
    }
}

/**
 * Outcome panel shared by rejected, expired and accepted_pending. Its only interaction is the
 * acknowledge button, which calls onClick unchanged.
 */
@Composable
private fun ResolvedContent(
    symbol: String,
    title: String,
    message: String,
    onClick: () -> Unit,
) {
    Column(
        Modifier.padding(horizontal = 22.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(Modifier.size(64.dp), shape = RoundedCornerShape(22.dp), color = F012Subtle) {
            Box(contentAlignment = Alignment.Center) {
                Text(symbol, color = Color(0xFF77736E), fontSize = 27.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(
            title,
            color = F012Ink,
            fontSize = 23.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(9.dp))
        Text(message, color = F012Secondary, fontSize = 14.sp, lineHeight = 22.sp)
        Spacer(Modifier.height(18.dp))
        Button(
            onClick = onClick,
            Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(containerColor = F012Primary),
        ) {
            Text("收到", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

/**
 * Whole seconds from now until expiresAt, clamped at 0. Instant.parse expects an ISO-8601 instant,
 * and any exception falls back to the caller's value, also clamped. For example, an expiry 45 s
 * ahead gives 45, one 10 s past gives 0, and an unparsable string with fallback −5 gives 0.
 * Sub-second parts of both instants are dropped, so an expiry less than a second away can already
 * give 0.
 */
private fun offerSecondsRemaining(expiresAt: String, fallback: Long): Long = runCatching {
    (Instant.parse(expiresAt).epochSecond - Instant.now().epochSecond).coerceAtLeast(0)
}.getOrElse {
    fallback.coerceAtLeast(0)
}
