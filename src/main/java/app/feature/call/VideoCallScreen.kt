/*
 * Draws a full-screen video call: a remote video surface behind everything, a small local preview
 * at the top right, a name and status card with a report button at the top left, an optional error
 * notice, and a bottom row of call controls. The composable keeps no state of its own. Everything
 * it shows comes from VideoCallUiState. Every tap, and each creation or update of the two video
 * views, goes out through onAction as a VideoCallScreenAction.
 */
package app.feature.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.tencent.rtmp.ui.TXCloudVideoView

@Composable
fun VideoCallScreen(state: VideoCallUiState, onAction: (VideoCallScreenAction) -> Unit) {
    Box(modifier = Modifier.fillMaxSize().background(CallColors.voiceBottom)) {
        // factory sends BindRemoteVideo when the view is created, and update sends it again
        // afterwards. The handler therefore receives the same view more than once and must treat
        // repeated binds of one instance as harmless.
        AndroidView(
            factory = { ctx -> TXCloudVideoView(ctx).also { onAction(VideoCallScreenAction.BindRemoteVideo(it)) } },
            modifier = Modifier.fillMaxSize(),
            update = { onAction(VideoCallScreenAction.BindRemoteVideo(it)) },
        )
        // The overlay shows until connectedAt is set. Its color is translucent, so remote video
        // already arriving stays visible beneath it.
        if (state.connectedAt == null) {
            Box(modifier = Modifier.fillMaxSize().background(Color(0x66211B2B)), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.height(12.dp))
                    Text("正在连接…", color = Color.White, fontSize = 14.sp)
                }
            }
        }
        // The 148dp end padding keeps the card clear of the local preview, which takes 112dp width
        // plus 14dp end padding, 126dp in all, leaving a 22dp gap.
        Column(
            modifier = Modifier.align(Alignment.TopStart).fillMaxWidth().statusBarsPadding().padding(start = 16.dp, top = 12.dp, end = 148.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Surface(shape = RoundedCornerShape(14.dp), color = Color(0xB3211B2B), contentColor = Color.White) {
                Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), horizontalAlignment = Alignment.Start) {
                    // A blank nickname falls back to a fixed label, so the card never renders
                    // empty.
                    Text(
                        state.otherNickname.ifBlank { "对方" },
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(4.dp))
                    // The timer shows only when connectedAt is set and mediaPhase is CONNECTED.
                    // For example, with connectedAt set but the phase not yet CONNECTED, the
                    // status text from callMediaStatusText is shown instead.
                    Text(
                        if (state.connectedAt != null && state.mediaPhase == CallMediaPhase.CONNECTED) formatCallDisplayDuration(state.localDisplaySeconds) else callMediaStatusText(state.mediaPhase, state.serverStatus, state.connectedAt),
                        color = Color.White.copy(alpha = .88f),
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // Reporting is allowed only once connected and not busy. The label alpha repeats the
            // same condition because its explicit color would not dim with the disabled button, so
            // both conditions must change together.
            TextButton(
                onClick = { onAction(VideoCallScreenAction.Report) },
                modifier = Modifier.heightIn(min = 48.dp).background(Color(0xCC211B2B), RoundedCornerShape(24.dp)),
                enabled = !state.busy && state.connectedAt != null,
                shape = RoundedCornerShape(24.dp),
            ) { Text("举报并挂断", color = Color.White.copy(alpha = if (!state.busy && state.connectedAt != null) 1f else .6f), maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        // The preview has a fixed size of 112 by 158dp. The clip keeps the video view inside the
        // rounded corners.
        Surface(
            modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(top = 12.dp, end = 14.dp).width(112.dp).height(158.dp).clip(RoundedCornerShape(18.dp)),
            shape = RoundedCornerShape(18.dp),
            color = Color(0xFF352C40),
            tonalElevation = 4.dp,
        ) { AndroidView(factory = { ctx -> TXCloudVideoView(ctx).also { onAction(VideoCallScreenAction.BindLocalVideo(it)) } }, modifier = Modifier.fillMaxSize(), update = { onAction(VideoCallScreenAction.BindLocalVideo(it)) }) }
        // The 196dp top offset places the notice below the preview, which ends at 12 + 158 =
        // 170dp. The notice's callback sends Refresh.
        if (state.error != null) Box(modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(start = 20.dp, top = 196.dp, end = 20.dp)) { CallErrorNotice(state.error) { onAction(VideoCallScreenAction.Refresh) } }
        Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0x55211B2B)).navigationBarsPadding().padding(horizontal = 20.dp, vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("页面计时仅供参考，不参与扣费；实际费用以通话结果为准。", color = CallColors.onDarkFaint, fontSize = 10.sp)
            Spacer(Modifier.height(14.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                // Mute and Speaker send the negation of the current state. The next tap is correct
                // only after state reflects the result. Two taps before an update send the same
                // value twice.
                CallControlButton("麦", if (state.muted) "已静音" else "静音", active = state.muted, enabled = !state.busy) { onAction(VideoCallScreenAction.Mute(!state.muted)) }
                CallControlButton("翻", "翻转", enabled = !state.busy) { onAction(VideoCallScreenAction.SwitchCamera) }
                CallControlButton("声", if (state.speakerEnabled) "扬声器" else "听筒", active = state.speakerEnabled, enabled = !state.busy) { onAction(VideoCallScreenAction.Speaker(!state.speakerEnabled)) }
                // Like the other controls, hang-up is disabled while busy, so no action is sent
                // during a pending operation.
                CallControlButton("挂", "挂断", danger = true, enabled = !state.busy) { onAction(VideoCallScreenAction.Hangup) }
            }
        }
    }
}
