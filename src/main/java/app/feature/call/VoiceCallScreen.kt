/*
 * Draws a full-screen voice call page from a VoiceCallUiState and reports every user tap to the
 * caller as a VoiceCallScreenAction, so the screen keeps no state of its own. VoiceCallScreen lays
 * out the header, avatar, name, status line, timer or spinner, optional error notice and a row of
 * three controls. It builds the controls with CallControlButton and the error box with
 * CallErrorNotice. formatCallDisplayDuration turns the local seconds count into clock text.
 * callStatusText maps a connection time and a server status string to a status label.
 */
package app.feature.call

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.core.ui.PresentedError

/**
 * The whole page is rebuilt from state on each recomposition. The parent must apply each action
 * and pass back an updated state, or toggles will not change on screen.
 */
@Composable
fun VoiceCallScreen(
    state: VoiceCallUiState,
    onAction: (VoiceCallScreenAction) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(CallColors.voiceTop, CallColors.voiceBottom))),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "语音通话",
                color = CallColors.onDarkMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(54.dp))
            Surface(
                modifier = Modifier.size(112.dp),
                shape = CircleShape,
                color = CallColors.avatar,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // The initial comes from the trimmed nickname, so "  Li" shows "L". take(1)
                    // takes one UTF-16 char, and a blank name shows "·" instead.
                    Text(
                        text = state.otherNickname.trim().take(1).ifBlank { "·" },
                        color = CallColors.avatarInk,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            // ifBlank also treats a whitespace-only nickname as missing, so it gets the same
            // fallback text as an empty one.
            Text(
                text = state.otherNickname.ifBlank { "对方" },
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = callMediaStatusText(
                    state.mediaPhase,
                    state.serverStatus,
                    state.connectedAt,
                ),
                color = CallColors.onDarkMuted,
                fontSize = 14.sp,
            )
            // A known connection time takes priority over busy, so a connected call shows the
            // timer even while busy. With neither set, nothing is drawn in this slot.
            if (state.connectedAt != null) {
                Spacer(Modifier.height(14.dp))
                Text(
                    text = formatCallDisplayDuration(state.localDisplaySeconds),
                    color = Color.White,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Medium,
                )
            } else if (state.busy) {
                Spacer(Modifier.height(18.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }
            state.error?.let { error ->
                Spacer(Modifier.height(22.dp))
                // Retry always sends Refresh, whatever the kind of error.
                CallErrorNotice(error = error) { onAction(VoiceCallScreenAction.Refresh) }
            }
            // The weighted spacer takes all leftover height, which pins the disclaimer and
            // controls to the bottom of the screen.
            Spacer(Modifier.weight(1f))
            // Disclaimer saying the page timer is only for reference and plays no part in billing.
            Text(
                text = "页面计时仅供参考，不参与扣费；实际费用以通话结果为准。",
                color = CallColors.onDarkFaint,
                fontSize = 10.sp,
            )
            Spacer(Modifier.height(22.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // Each toggle sends the negated current value, so the action carries the target
                // state rather than a flip command. All three buttons, hang-up included, are
                // disabled while busy.
                CallControlButton(
                    symbol = "麦",
                    label = if (state.muted) "已静音" else "静音",
                    active = state.muted,
                    enabled = !state.busy,
                ) { onAction(VoiceCallScreenAction.Mute(!state.muted)) }
                CallControlButton(
                    symbol = "声",
                    label = if (state.speakerEnabled) "扬声器开" else "扬声器",
                    active = state.speakerEnabled,
                    enabled = !state.busy,
                ) { onAction(VoiceCallScreenAction.Speaker(!state.speakerEnabled)) }
                CallControlButton(
                    symbol = "挂",
                    label = "挂断",
                    danger = true,
                    enabled = !state.busy,
                ) { onAction(VoiceCallScreenAction.Hangup) }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * A round 64 dp tap target with a symbol inside and a caption below. Callers choose its colour
 * role through danger and active.
 */
@Composable
fun CallControlButton(
    symbol: String,
    label: String,
    active: Boolean = false,
    danger: Boolean = false,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // danger is checked first, so a button that is both danger and active still gets the
        // danger background with white text.
        val background = when {
            danger -> CallColors.danger
            active -> Color.White
            else -> CallColors.control
        }
        val foreground = when {
            danger -> Color.White
            active -> CallColors.voiceBottom
            else -> Color.White
        }
        // Clipping before clickable keeps the press ripple inside the circle. When disabled, the
        // fill fades to 45% alpha and the symbol to 55%.
        Surface(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .clickable(enabled = enabled, onClick = onClick),
            shape = CircleShape,
            color = if (enabled) background else background.copy(alpha = 0.45f),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    text = symbol,
                    color = if (enabled) foreground else foreground.copy(alpha = 0.55f),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = label,
            color = if (enabled) CallColors.onDarkMuted else CallColors.onDarkFaint,
            fontSize = 11.sp,
        )
    }
}

/**
 * A translucent rounded box showing the error message, plus an optional recovery button that calls
 * onRetry.
 */
@Composable
fun CallErrorNotice(
    error: PresentedError,
    onRetry: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White.copy(alpha = 0.10f),
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the message all remaining width so long text wraps instead of
            // pushing the button off the row.
            Text(
                text = error.message,
                color = Color.White,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                modifier = Modifier.weight(1f),
            )
            // The button and its spacer appear only when the error has a recovery label. Without
            // one the notice is just text.
            if (error.recoveryLabel != null) {
                Spacer(Modifier.width(4.dp))
                TextButton(onClick = onRetry) {
                    Text(error.recoveryLabel, color = Color.White, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * A non-null connection time wins over any server status. For example, ("ending", "t") gives the
 * in-call label. Any status other than "connected" or "ending" falls back to the connecting label.
 */
fun callStatusText(serverStatus: String, connectedAt: String?): String = when {
    connectedAt != null -> "通话中"
    serverStatus == "connected" -> "通话中"
    serverStatus == "ending" -> "正在结束…"
    else -> "正在连接…"
}

fun formatCallDisplayDuration(seconds: Long): String {
    // Negative input is clamped to zero, so it shows "00:00" instead of negative fields.
    val safeSeconds = seconds.coerceAtLeast(0)
    val hours = safeSeconds / 3600
    val minutes = (safeSeconds % 3600) / 60
    val rest = safeSeconds % 60
    // Hours appear only from one hour up. 3725 s gives 1 h, 2 min and 5 s, shown as "01:02:05",
    // while 125 s gives "02:05".
    return if (hours > 0) {
        "%02d:%02d:%02d".format(hours, minutes, rest)
    } else {
        "%02d:%02d".format(minutes, rest)
    }
}
