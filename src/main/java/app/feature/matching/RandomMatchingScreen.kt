/*
 * Draws a matching screen in which a raw UI state is reduced to one of six visual states, and the
 * header, headline, animated stage and action area are all drawn from it. RandomMatchingScreen
 * derives the visual state once through toVisualState and passes it to MatchHeadline and
 * EncounterStage. MatchActions receives both the raw state and the visual state, because its
 * buttons depend on the busy, canCancel, canRetry and error flags. User intent leaves only through
 * the onAction callback. When the status reaches "matched" with a conversation id, an effect waits
 * one second and then asks to open that conversation.
 */
package app.feature.matching

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Holds no state of its own and recomposes entirely from the state passed in. The derived visual
 * state is computed on each recomposition, so it always matches the current status and error.
 */
@Composable
fun RandomMatchingScreen(
    state: RandomMatchingUiState,
    onAction: (RandomMatchingScreenAction) -> Unit,
) {
    val visualState = state.toVisualState()
    // The effect is keyed on status and conversationId, so a change to either cancels the pending
    // delay and restarts it. If the status leaves "matched" within the second, nothing is sent. If
    // the id arrives after the status, the effect relaunches and sends it then. The check uses the
    // raw status, so an error with status "matched" still opens the conversation even though the
    // visuals show ERROR.
    LaunchedEffect(state.status, state.conversationId) {
        if (state.status == "matched" && state.conversationId != null) {
            delay(1_000)
            onAction(RandomMatchingScreenAction.OpenConversation(state.conversationId))
        }
    }
    Scaffold(modifier = Modifier.fillMaxSize(), containerColor = MatchBackground) { padding ->
        val canGoBack = !state.busy && !state.canCancel && visualState != MatchVisualState.MATCHED
        // Only the exact string "designated" switches the wording. Any other mode, including an
        // unknown one, uses the random-encounter copy.
        val isDesignated = state.mode == "designated"
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(modifier = Modifier.height(10.dp))
            MatchHeader(canGoBack = canGoBack, onBack = { onAction(RandomMatchingScreenAction.Back) })
            Spacer(modifier = Modifier.height(36.dp))
            MatchHeadline(state = visualState, designated = isDesignated)
            Spacer(modifier = Modifier.height(24.dp))
            EncounterStage(state = visualState, designated = isDesignated)
            Spacer(modifier = Modifier.height(18.dp))
            MatchActions(state = state, visualState = visualState, onAction = onAction)
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * Places the brand on the left and either the back button or an empty 48dp slot on the right, so
 * the row keeps the same content on both branches.
 */
@Composable
private fun MatchHeader(canGoBack: Boolean, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(48.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Bottom) {
            Text("微遇", color = MatchInk, fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.3f).sp, lineHeight = 22.sp)
            Text("VEYA", color = MatchQuiet, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp, lineHeight = 12.sp, modifier = Modifier.padding(bottom = 2.dp))
        }
        if (canGoBack) {
            // The outer 48dp circle is the touch target, and its clip keeps the click ripple
            // round. The inner 38dp circle is only the visible disc.
            Box(
                modifier = Modifier.size(48.dp).clip(CircleShape).clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .border(1.dp, Color(0x10171513), CircleShape)
                        .background(Color(0x66FFFFFF), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("‹", color = MatchMuted, fontSize = 22.sp, lineHeight = 24.sp)
                }
            }
        } else {
            Spacer(modifier = Modifier.size(48.dp))
        }
    }
}

/**
 * Designated mode changes the text only for SEARCHING and OFFERING. The other four states use the
 * same wording for both modes.
 */
@Composable
private fun MatchHeadline(state: MatchVisualState, designated: Boolean) {
    val (label, title, copy) = when (state) {
        MatchVisualState.SEARCHING -> if (designated) Triple("INVITED", "正在等待回应", "给这次相遇一点时间。") else Triple("ENCOUNTER", "正在寻找合适的人", "不用做什么，给这次相遇一点时间。")
        MatchVisualState.OFFERING -> if (designated) Triple("INVITED", "正在等待回应", "邀请已经送达。") else Triple("FOUND", "已经找到一个人", "正在等待对方回应。")
        MatchVisualState.MATCHED -> Triple("CONNECTED", "遇见成功", "这次，你们刚好遇见了彼此。")
        MatchVisualState.MISSED -> Triple("NOT THIS TIME", "暂无可匹配用户", "当前没有在线用户，请稍后再试。")
        MatchVisualState.CANCELLED -> Triple("CANCELLED", "这次匹配已取消", "想继续的时候，再开始一次新的相遇。")
        MatchVisualState.ERROR -> Triple("TRY AGAIN", "暂时无法继续", "刚刚没有连接成功，请重试一次。")
    }
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = MatchQuiet, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.6.sp, lineHeight = 12.sp)
        Spacer(modifier = Modifier.height(9.dp))
        // MISSED uses a 27sp title, while every other state uses 31sp. The line height stays at
        // 35sp either way.
        Text(title, color = MatchInk, fontSize = if (state == MatchVisualState.MISSED) 27.sp else 31.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.8f).sp, lineHeight = 35.sp)
        Spacer(modifier = Modifier.height(9.dp))
        Text(copy, color = MatchMuted, fontSize = 13.sp, lineHeight = 20.sp)
    }
}

/**
 * Arranges two orbs joined by a line inside a 260dp square, over a dark card with a grid. The
 * horizontal positions of the orbs, the line's brightness and its thickness all follow the visual
 * state.
 */
@Composable
private fun EncounterStage(state: MatchVisualState, designated: Boolean) {
    val transition = rememberInfiniteTransition()
    // Offering uses shorter periods (2400/2100 vs 3300/3000ms), so the rings pulse faster while a
    // response is awaited. The key restarts both animations, which keep their first spec otherwise.
    val outerScale by key(state == MatchVisualState.OFFERING) { transition.animateFloat(0.98f, 1.045f, infiniteRepeatable(tween(if (state == MatchVisualState.OFFERING) 2400 else 3300), RepeatMode.Reverse)) }
    val innerScale by key(state == MatchVisualState.OFFERING) { transition.animateFloat(1.025f, 0.97f, infiniteRepeatable(tween(if (state == MatchVisualState.OFFERING) 2100 else 3000), RepeatMode.Reverse)) }
    // drift and sway share the transition with the two rings. drift moves the left orb and the
    // rose dot between -3 and 4dp, and sway moves the right orb and the violet dot between 4 and
    // -4dp.
    val drift by transition.animateFloat(-3f, 4f, infiniteRepeatable(tween(3200), RepeatMode.Reverse))
    val sway by transition.animateFloat(4f, -4f, infiniteRepeatable(tween(3500), RepeatMode.Reverse))
    // lineX is the left orb's x offset, and lineXEnd is both the right orb's x offset and the
    // line's end point. Both ease over 620ms whenever the state changes. For example, in SEARCHING
    // the left orb spans 28 to 86dp and the line runs to 177dp, while in OFFERING it spans 55 to
    // 113dp and the line runs to 154dp, so the gap shrinks from 91 to 41dp.
    val lineX by animateFloatAsState(
        targetValue = when(state){ MatchVisualState.OFFERING -> 55f; MatchVisualState.MATCHED -> 82f; else -> 28f },
        animationSpec = tween(620),
    )
    val lineXEnd by animateFloatAsState(
        targetValue = when(state){ MatchVisualState.OFFERING -> 154f; MatchVisualState.MATCHED -> 128f; else -> 177f },
        animationSpec = tween(620),
    )
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(365.dp)
            .shadow(16.dp, RoundedCornerShape(32.dp))
            .clip(RoundedCornerShape(32.dp))
            .background(Brush.linearGradient(colors = listOf(Color(0xFF28231F), Color(0xFF211D1B), Color(0xFF1B1816)))),
        contentAlignment = Alignment.TopStart,
    ) {
        // These two tinted circles are offset partly past the card's edges. The card's 32dp
        // rounded clip cuts them off.
        Box(Modifier.size(238.dp).offset(x = 232.dp, y = (-73).dp).background(Color(0x22685ADF), CircleShape))
        Box(Modifier.size(158.dp).offset(x = (-55).dp, y = 257.dp).background(Color(0x18D6A69B), CircleShape))
        // Faint background grid
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Lines are drawn every 36dp from zero on both axes. The `<=` test also draws a line
            // exactly on the far edge when the size is a whole multiple of the step.
            val step = 36.dp.toPx()
            var x = 0f
            while (x <= size.width) { drawLine(Color.White.copy(alpha = 0.025f), Offset(x, 0f), Offset(x, size.height), 1f); x += step }
            var y = 0f
            while (y <= size.height) { drawLine(Color.White.copy(alpha = 0.025f), Offset(0f, y), Offset(size.width, y), 1f); y += step }
        }
        // All offsets inside this box are in dp from its top-left corner, so the orbs, dots and
        // line share one coordinate space.
        Box(modifier = Modifier.align(Alignment.TopCenter).padding(top = 34.dp).size(260.dp), contentAlignment = Alignment.TopStart) {
            Box(Modifier.align(Alignment.Center).size(232.dp).scale(outerScale).border(1.dp, Color.White.copy(alpha = 0.10f), CircleShape))
            Box(Modifier.align(Alignment.Center).size(166.dp).scale(innerScale).border(1.dp, Color.White.copy(alpha = 0.14f), CircleShape))
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The line grows brighter as the match advances: 0.18 while searching, 0.48 while
                // offering and 0.78 once matched. MISSED, CANCELLED and ERROR fall back to 0.07.
                val alpha = when (state) {
                    MatchVisualState.MATCHED -> 0.78f
                    MatchVisualState.OFFERING -> 0.48f
                    MatchVisualState.SEARCHING -> 0.18f
                    else -> 0.07f
                }
                // The line starts at the left orb's right edge, which is lineX plus its 58dp
                // width. It sits at y 130dp, which is where both orbs are centred: 101 + 58/2 =
                // 130 and 106 + 48/2 = 130. MATCHED doubles the stroke to 2dp.
                drawLine(Color.White.copy(alpha = alpha), Offset((lineX + 58f).dp.toPx(), 130.dp.toPx()), Offset(lineXEnd.dp.toPx(), 130.dp.toPx()), strokeWidth = if (state == MatchVisualState.MATCHED) 2.dp.toPx() else 1.dp.toPx())
            }
            // In these three states the right orb shrinks to 84% and fades to translucent sand, so
            // it reads as absent.
            val muted = state == MatchVisualState.MISSED || state == MatchVisualState.CANCELLED || state == MatchVisualState.ERROR
            // In MATCHED the vertical drift is dropped, so both orbs rest exactly on the line
            // instead of bobbing around it.
            Box(Modifier.offset(x = lineX.dp, y = (101f + if (state == MatchVisualState.MATCHED) 0f else drift).dp).size(58.dp).shadow(12.dp, CircleShape).background(Brush.linearGradient(listOf(MatchVioletLight, MatchViolet)), CircleShape))
            Box(Modifier.offset(x = lineXEnd.dp, y = (106f + if (state == MatchVisualState.MATCHED) 0f else sway).dp).size(48.dp).scale(if (muted) 0.84f else 1f).background(Brush.linearGradient(listOf(if (muted) MatchSand.copy(alpha = 0.26f) else Color(0xFFE1D1C0), if (muted) MatchSand.copy(alpha = 0.18f) else Color(0xFFC7B29A))), CircleShape))
            Box(Modifier.offset(x = 120.dp, y = (60f + drift).dp).size(7.dp).background(MatchRose, CircleShape))
            Box(Modifier.offset(x = 158.dp, y = (191f + sway).dp).size(6.dp).background(MatchVioletLight, CircleShape))
        }
        // Designated mode again changes only SEARCHING and OFFERING. In OFFERING both modes share
        // the second sentence.
        val (stageTitle, stageCopy) = when (state) {
            MatchVisualState.SEARCHING -> if (designated) "邀请已经送出" to "对方回应后，你们就可以开始聊天。" else "正在靠近一次新的相遇" to "找到合适的人后，会继续等待对方回应。"
            MatchVisualState.OFFERING -> if (designated) "邀请已经送达" to "对方回应后，你们就可以开始聊天。" else "离一次相遇更近了一点" to "对方回应后，你们就可以开始聊天。"
            MatchVisualState.MATCHED -> "从一句你好开始" to "连接已经建立，即将进入聊天。"
            MatchVisualState.MISSED -> "这次相遇停在这里" to "你可以马上再试一次，也可以稍后回来。"
            MatchVisualState.CANCELLED -> "这次相遇已经取消" to "返回遇见，或者再开始一次。"
            MatchVisualState.ERROR -> "连接暂时中断" to "重试会继续当前匹配，不会擅自新建另一次。"
        }
        Column(modifier = Modifier.align(Alignment.BottomCenter).padding(start = 22.dp, end = 22.dp, bottom = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stageTitle, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 19.sp)
            Spacer(modifier = Modifier.height(6.dp))
            Text(stageCopy, color = Color.White.copy(alpha = 0.52f), fontSize = 11.sp, lineHeight = 17.sp)
        }
    }
}

/**
 * The order of the branches decides the outcome. An error wins even when the match is cancellable,
 * so Retry shows and the back link is added only if nothing can be cancelled. canCancel is checked
 * before canRetry. Every control is disabled while busy, and the fallback spacer keeps some height
 * when no action applies.
 */
@Composable
private fun MatchActions(state: RandomMatchingUiState, visualState: MatchVisualState, onAction: (RandomMatchingScreenAction) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        when {
            state.error != null -> { PrimaryMatchButton("重试", !state.busy) { onAction(RandomMatchingScreenAction.Retry) }; if (!state.canCancel) { Spacer(modifier = Modifier.height(6.dp)); TextAction("返回遇见", !state.busy) { onAction(RandomMatchingScreenAction.Back) } } }
            state.canCancel -> { SecondaryMatchButton("取消这次匹配", !state.busy) { onAction(RandomMatchingScreenAction.Cancel) }; Spacer(modifier = Modifier.height(8.dp)); Text(if (visualState == MatchVisualState.OFFERING) "不用刷新，结果会自动更新。" else "你可以随时取消。", color = MatchQuiet, fontSize = 10.sp, lineHeight = 14.sp) }
            state.canRetry -> { PrimaryMatchButton("再试一次", !state.busy) { onAction(RandomMatchingScreenAction.Retry) }; Spacer(modifier = Modifier.height(6.dp)); TextAction("返回遇见", !state.busy) { onAction(RandomMatchingScreenAction.Back) } }
            // Until a conversation id exists, the screen says the chat is being prepared. The
            // auto-open effect above also waits for that id.
            visualState == MatchVisualState.MATCHED -> Text(if (state.conversationId == null) "正在准备聊天…" else "即将进入聊天…", color = MatchQuiet, fontSize = 11.sp, lineHeight = 16.sp)
            else -> Spacer(modifier = Modifier.height(50.dp))
        }
    }
}

/**
 * A disabled button both dims its background to 45% alpha and ignores taps through the clickable
 * flag.
 */
@Composable
private fun PrimaryMatchButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(17.dp)).background(if (enabled) MatchInk else MatchInk.copy(alpha = 0.45f)).clickable(enabled = enabled, onClick = onClick), contentAlignment = Alignment.Center) {
        Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Here only the clickable flag reflects enabled. The border, fill and text look the same in both
 * cases.
 */
@Composable
private fun SecondaryMatchButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(17.dp)).border(1.dp, MatchDivider, RoundedCornerShape(17.dp)).background(Color(0x55FFFFFF)).clickable(enabled = enabled, onClick = onClick), contentAlignment = Alignment.Center) {
        Text(label, color = MatchMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun TextAction(label: String, enabled: Boolean, onClick: () -> Unit) {
    // Padding is applied after clickable, so the 20dp horizontal padding lies inside the tappable
    // area and the clipped ripple.
    Box(Modifier.height(44.dp).clip(RoundedCornerShape(14.dp)).clickable(enabled = enabled, onClick = onClick).padding(horizontal = 20.dp), contentAlignment = Alignment.Center) {
        Text(label, color = MatchMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * An error takes priority over any status, so the error state never shows MATCHED, MISSED or
 * CANCELLED visuals. "expired", "rejected" and "failed" all collapse into MISSED. Any other status
 * string, including one not listed here, is drawn as SEARCHING.
 */
private fun RandomMatchingUiState.toVisualState(): MatchVisualState {
    if (error != null) return MatchVisualState.ERROR
    return when (status) {
        "offering" -> MatchVisualState.OFFERING
        "matched" -> MatchVisualState.MATCHED
        "expired", "rejected", "failed" -> MatchVisualState.MISSED
        "cancelled" -> MatchVisualState.CANCELLED
        else -> MatchVisualState.SEARCHING
    }
}

/**
 * This is the private palette used by every composable in this file. MatchRose has the same RGB as
 * the lower decorative circle on the stage, which draws it at a lower alpha.
 */
private val MatchBackground = Color(0xFFF7F3ED)
private val MatchInk = Color(0xFF171513)
private val MatchMuted = Color(0xFF756F68)
private val MatchQuiet = Color(0xFFA49E97)
private val MatchDivider = Color(0xFFE7E0D7)
private val MatchViolet = Color(0xFF6759DE)
private val MatchVioletLight = Color(0xFF8B7FF0)
private val MatchRose = Color(0xFFD6A69B)
private val MatchSand = Color(0xFFD8C8B6)
