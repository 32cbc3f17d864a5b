/*
 * Draws the incoming-call screen entirely from an IncomingCallUiState and reports every tap as an
 * IncomingCallScreenAction through onAction, keeping no state of its own. The caller's role
 * chooses between a price-and-balance card and a plain notice. Together with the balance, the role
 * also decides whether the main button accepts the call or sends the user to recharge. The busy
 * flag and the server status gate the answer buttons. Any error appears as a card whose retry
 * sends the same Refresh action as the top bar.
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.core.ui.PresentedError

@Composable
fun IncomingCallScreen(
    state: IncomingCallUiState,
    onAction: (IncomingCallScreenAction) -> Unit,
) {
    // The paying layout appears only when currentRole is exactly "male". Any other value,
    // including null or a different case, gets the non-paying layout and the plain accept label.
    val maleCallerConfirm = state.currentRole == "male"
    // Only the exact value "video" picks the video label. Every other media type, unknown ones
    // included, falls back to the voice label.
    val mediaLabel = if (state.mediaType == "video") "视频" else "语音"
    // Accept/reject only while the call is still waiting for an answer on the server.
    val canRespond = !state.busy &&
        setOf("created", "ringing").contains(state.serverStatus)
    // Copying the balance into a local val lets the null check below smart-cast it for the
    // comparison.
    val availableBalance = state.payerAvailableBalance
    // Holds only for the paying side with a known balance. For example, a balance of 8 against
    // unitCoins of 10 swaps the accept button for recharge. A null balance is never treated as
    // insufficient, so the normal accept button shows.
    val balanceInsufficient = maleCallerConfirm &&
        availableBalance != null &&
        availableBalance < state.unitCoins

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(IncomingColors.background)
                    .statusBarsPadding()
                    .heightIn(min = 54.dp)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Refresh depends only on busy, not on server status, so it stays usable after the
                // call has left the created or ringing state.
                TextButton(
                    onClick = { onAction(IncomingCallScreenAction.Refresh) },
                    enabled = !state.busy,
                ) { Text("刷新") }
            }
        },
        containerColor = IncomingColors.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(28.dp))

            Surface(
                modifier = Modifier.size(84.dp),
                shape = CircleShape,
                color = IncomingColors.avatar,
            ) {
                // Fills the circular avatar with the first character of the caller's nickname.
                avatarContent(state)
            }

            Spacer(Modifier.height(18.dp))
            Text(
                text = state.callerNickname,
                color = IncomingColors.ink,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "邀请你${mediaLabel}通话",
                color = IncomingColors.secondary,
                fontSize = 14.sp,
            )

            Spacer(Modifier.height(24.dp))

            // Both branches use the same card shape and colour; only the content inside differs by
            // role.
            if (maleCallerConfirm) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    color = IncomingColors.surface,
                ) {
                    pendingNoticeContent(state)
                }
            } else {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    color = IncomingColors.surface,
                ) {
                    femalePreCallContent()
                }
            }

            // Shown for both roles, after the role card, with the media type passed through.
            CallSafetyNotice(mediaType = state.mediaType)

            // The error card is added only while state.error is non-null. Its retry sends Refresh,
            // the same action as the top-bar button.
            state.error?.let { error ->
                Spacer(Modifier.height(14.dp))
                IncomingErrorCard(
                    error = error,
                    onRetry = { onAction(IncomingCallScreenAction.Refresh) },
                )
            }

            // The weighted spacer takes the leftover column height, which pushes the spinner and
            // buttons to the bottom of the screen.
            Spacer(Modifier.weight(1f))

            // The spinner appears while busy, at the same time as canRespond disables every answer
            // button.
            if (state.busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = IncomingColors.primary,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.height(18.dp))
            }

            // When the balance is short, Recharge replaces Accept in the same slot and style, and
            // Reject stays below it. This button uses the same canRespond gate as Accept.
            if (balanceInsufficient) {
                Button(
                    onClick = { onAction(IncomingCallScreenAction.Recharge) },
                    enabled = canRespond,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp),
                    shape = RoundedCornerShape(26.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = IncomingColors.primary,
                    ),
                ) {
                    rechargeButtonContent()
                }
            } else {
                // Only this button sets a disabled container colour, so a disabled Accept shows
                // the softer primary tint.
                Button(
                    onClick = { onAction(IncomingCallScreenAction.Accept) },
                    enabled = canRespond,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp),
                    shape = RoundedCornerShape(26.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = IncomingColors.primary,
                        disabledContainerColor = IncomingColors.primarySoft,
                    ),
                ) {
                    acceptLabelContent(maleCallerConfirm = maleCallerConfirm)
                }
            }
            // Reject is present in every branch and follows the same busy and server-status gate
            // as the main button.
            TextButton(
                onClick = { onAction(IncomingCallScreenAction.Reject) },
                enabled = canRespond,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) {
                rejectLabelContent()
            }
        }
    }
}

@Composable
private fun IncomingErrorCard(
    error: PresentedError,
    onRetry: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = IncomingColors.errorSoft,
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, end = 6.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted message takes the row width left over after the optional retry button.
            Text(
                text = error.message,
                modifier = Modifier.weight(1f),
                color = IncomingColors.ink,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            // A retry button appears only when a recovery label is provided. Tapping it calls
            // onRetry whatever the label text says.
            if (error.recoveryLabel != null) {
                TextButton(onClick = onRetry) { Text(error.recoveryLabel.orEmpty()) }
            }
        }
    }
}

@Composable
private fun avatarContent(state: IncomingCallUiState) {
    Box(contentAlignment = Alignment.Center) {
        // take(1) on an empty nickname yields an empty string, leaving the avatar blank instead of
        // failing.
        Text(state.callerNickname.take(1), color = IncomingColors.avatarInk, fontSize = 32.sp, fontWeight = FontWeight.Bold)
    }
}

/** What the paying side confirms before the call connects: the price and the balance. */
@Composable
private fun pendingNoticeContent(state: IncomingCallUiState) {
    Column(Modifier.padding(16.dp)) {
        // billingUnitSec and coinsPerMinute are printed as given, without formatting or unit
        // conversion.
        Text("接通后按 ${state.billingUnitSec} 秒计费，每分钟 ${state.coinsPerMinute} 金币", color = IncomingColors.ink, fontSize = 14.sp)
        // The balance line is left out when the balance is unknown, leaving only the pricing line.
        state.payerAvailableBalance?.let { Text("当前可用余额 $it 金币", color = IncomingColors.secondary, fontSize = 12.sp) }
    }
}

@Composable
private fun femalePreCallContent() {
    // A fixed notice for the non-paying side, with no values taken from state.
    Text("接听后双方即可开始通话，你可以随时挂断或举报。", Modifier.padding(16.dp), color = IncomingColors.secondary, fontSize = 13.sp)
}

@Composable
private fun rechargeButtonContent() {
    Text("余额不足，去充值", fontWeight = FontWeight.SemiBold)
}

@Composable
private fun acceptLabelContent(maleCallerConfirm: Boolean) {
    // The label follows the role flag: the paying side gets the confirm-billing wording and every
    // other role gets the plain answer wording.
    Text(if (maleCallerConfirm) "确认计费并接通" else "接听", fontWeight = FontWeight.SemiBold)
}

@Composable
private fun rejectLabelContent() {
    Text("拒绝", color = IncomingColors.tertiary)
}
