/*
 * Shows the outcome of a finished call from a CallResultUiState and sends the user's choices back
 * through one onAction callback as CallResultScreenAction values. Whether the call connected is
 * decided once from connectedSeconds, and that flag drives the header title, the summary and the
 * fallback end-reason text. The card shows the media type, a minutes:seconds duration and a mapped
 * end reason, then a row pairing the coins charged with the payer's remaining balance. While busy,
 * both bottom buttons are disabled, and the scaffold gets busy, error and a Refresh retry.
 */
package app.feature.call

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.core.ui.AdmissionScaffold
import kotlin.ranges.coerceAtLeast

@Composable
fun CallResultScreen(
    state: CallResultUiState,
    onAction: (CallResultScreenAction) -> Unit,
) {
    // Any positive connected time counts as connected. Zero or a negative value picks the
    // not-connected header and summary, whatever chargedCoins holds.
    val connected = state.connectedSeconds > 0
    // Each callback in this screen is wrapped in remember keyed on onAction, so its lambda stays
    // the same across recompositions until a different onAction is passed.
    AdmissionScaffold(
        state = if (connected) "通话已结束" else "本次未接通",
        summary = if (connected) "本次通话已经完成结算" else "没有产生通话费用",
        busy = state.busy,
        error = state.error,
        onRetry = remember(onAction) { { onAction(CallResultScreenAction.Refresh) } },
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
            ),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Only the exact value "video" picks the video label; every other value shows the
                // voice-call label.
                Text(
                    text = if (state.mediaType == "video") "视频通话" else "语音通话",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(modifier = Modifier.height(10.dp))
                // The duration comes from formatResultDuration, so negative seconds show as 00:00.
                Text(
                    text = formatResultDuration(state.connectedSeconds),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = consumerEndReason(state.endReason, connected),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                )

                Spacer(modifier = Modifier.height(22.dp))
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Spacer(modifier = Modifier.height(18.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A positive charge is shown with a minus sign in red. Zero or a negative
                    // charge both show "0 币" in the normal colour, so a negative value is never
                    // displayed.
                    ResultAmount(
                        label = "本次消费",
                        value = if (state.chargedCoins > 0L) "-${state.chargedCoins} 币" else "0 币",
                        color = if (state.chargedCoins > 0L) Color(0xFFC44B4B) else MaterialTheme.colorScheme.onSurface,
                    )
                    // A null balance shows the "settling" placeholder instead of a number.
                    ResultAmount(
                        label = "剩余余额",
                        value = state.payerAvailableBalance?.let { "$it 币" } ?: "结算中",
                        color = MaterialTheme.colorScheme.onSurface,
                        alignEnd = true,
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = "通话时长与费用以平台结算结果为准",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        // The property is copied into a local so Kotlin can smart-cast it to non-null. The extra
        // spacer and the error-coloured text appear only when a message exists.
        val boundaryMessage = state.ledgerBoundaryMessage
        if (boundaryMessage != null) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = boundaryMessage,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        Button(
            onClick = remember(onAction) { { onAction(CallResultScreenAction.BackToChat) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy,
        ) { Text("返回聊天") }
        OutlinedButton(
            onClick = remember(onAction) { { onAction(CallResultScreenAction.OpenLedger) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy,
        ) { Text("查看流水") }
    }
}

@Composable
private fun ResultAmount(
    label: String,
    value: String,
    color: Color,
    alignEnd: Boolean = false,
) {
    // With alignEnd, the label and the value are right-aligned, so the balance sits flush with the
    // end of the SpaceBetween row.
    Column(horizontalAlignment = if (alignEnd) Alignment.End else Alignment.Start) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Spacer(modifier = Modifier.height(5.dp))
        Text(
            text = value,
            color = color,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Minutes never roll over into hours, and %02d only pads to at least two digits. For example, 65
 * gives "01:05" and 3725 gives "62:05". String.format uses the default locale.
 */
private fun formatResultDuration(seconds: Long): String {
    val total = seconds.coerceAtLeast(0L)
    val minutes = total / 60L
    val remainder = total % 60L
    return "%02d:%02d".format(minutes, remainder)
}

/**
 * Several reason codes share one message. A null or unknown code falls back to the same
 * connected-based text as the header. Codes such as "completed" show the ended text even when
 * connected is false.
 */
private fun consumerEndReason(reason: String?, connected: Boolean): String = when (reason) {
    "completed", "hangup", "user_hangup" -> "通话已结束"
    "caller_cancelled", "cancelled" -> "通话已取消"
    "callee_rejected", "rejected" -> "对方已拒绝"
    "no_answer", "ring_timeout", "timeout" -> "无人接听"
    "join_timeout" -> "连接超时"
    "network_timeout", "network_error" -> "网络连接中断"
    "insufficient_balance" -> "余额不足，通话已结束"
    "provider_error", "rtc_error" -> "通话连接失败"
    else -> if (connected) "通话已结束" else "本次未接通"
}
