/*
 * Renders the call confirmation step from a CallConfirmUiState and reports every user choice back
 * through one onAction callback as a CallConfirmScreenAction, never changing state itself. The
 * role string picks between a paying-side quote card and an invitation card. Together, the quote,
 * busy flag, callId, error and info message decide which spinner, card, error row and buttons
 * appear. Private helpers supply the header, the two card bodies, the shared rounded card
 * container and the error row, and all of them take their colours from CallPremiumColors.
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.core.network.CallQuoteData
import app.core.ui.PresentedError

/**
 * Stateless entry point: the whole screen is derived from state on each recomposition, and the
 * only outputs are Back, Refresh, Confirm and Recharge actions.
 */
@Composable
internal fun CallConfirmScreen(
    state: CallConfirmUiState,
    onAction: (CallConfirmScreenAction) -> Unit
) {
    // Role and call type are matched by exact string, so any role other than "male" takes the
    // invitation path and any call type other than "video" gets the voice label.
    val payerMale = state.role == "male"
    val callLabel = if (state.callType == "video") "视频" else "语音"
    // Only the paying (male) side is blocked by a known balance below the first billing unit
    val insufficient = payerMale && state.quote?.availableBalance != null &&
        state.quote.availableBalance < state.quote.unitCoins

    // Worked case for the low-balance flag: a known availableBalance of 5 with unitCoins 10 makes
    // insufficient true, while a null balance or a non-male role leaves it false.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = CallPremiumColors.background,
        topBar = {
            CallConfirmHeader(
                title = "$callLabel 通话",
                busy = state.busy,
                onBack = { onAction(CallConfirmScreenAction.Back) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 18.dp)
        ) {
            Text(
                text = if (payerMale) "和${state.otherNickname}继续聊聊"
                else "邀请${state.otherNickname}和你通话",
                color = CallPremiumColors.ink,
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = if (payerMale) "确认后会向对方发送通话邀请。接通后才开始计费。"
                else "你可以主动发起邀请；对方接听时会由对方确认并承担通话费用。",
                color = CallPremiumColors.secondary,
                fontSize = 13.sp,
                lineHeight = 20.sp
            )
            Spacer(Modifier.height(22.dp))

            // Branch order matters: a missing quote while busy shows only a spinner, a missing
            // quote when idle shows the waiting card, and only a present quote reaches the
            // role-specific card.
            if (state.quote == null && state.busy) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = CallPremiumColors.primary,
                        strokeWidth = 2.dp
                    )
                }
            } else if (state.quote == null) {
                CallPremiumCard {
                    Text("等待费用", color = CallPremiumColors.ink, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "服务端收费标准加载后，你会在这里看到费用与余额说明。",
                        color = CallPremiumColors.secondary,
                        fontSize = 13.sp,
                        lineHeight = 20.sp
                    )
                }
            } else if (payerMale) {
                MaleQuoteCard(quote = state.quote)
            } else {
                FemaleInvitationCard()
            }

            // The error row appears alongside whichever card was chosen above, and its retry is
            // wired to Refresh.
            state.error?.let { error ->
                Spacer(Modifier.height(14.dp))
                CallErrorCard(
                    error = error,
                    onRetry = { onAction(CallConfirmScreenAction.Refresh) }
                )
            }
            // An info message is shown as plain secondary text with no action attached.
            state.infoMessage?.let { message ->
                Spacer(Modifier.height(14.dp))
                Text(
                    text = message,
                    color = CallPremiumColors.secondary,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
            // The safety notice receives the raw callType string, not the translated label.
            CallSafetyNotice(mediaType = state.callType)
            // The Column fills the screen, so this weighted spacer absorbs the leftover height and
            // pushes the buttons to the bottom.
            Spacer(Modifier.weight(1f))

            // A null callId means no invitation has been sent yet. Once it is set, the confirm
            // button gives way to a non-clickable waiting pill, so Confirm cannot be sent again
            // from this screen.
            if (state.callId == null) {
                // Confirm needs a loaded quote, no work in flight and no low-balance block. For
                // example, a balance of 5 against unitCoins 10 keeps it disabled even after the
                // quote arrives.
                Button(
                    onClick = { onAction(CallConfirmScreenAction.Confirm) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp),
                    enabled = state.quote != null && !state.busy && !insufficient,
                    shape = RoundedCornerShape(26.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = CallPremiumColors.primary,
                        disabledContainerColor = CallPremiumColors.primarySoft
                    )
                ) {
                    Text(
                        text = if (payerMale) "确认并发起" else "发送通话邀请",
                        fontWeight = FontWeight.Bold
                    )
                }
            } else {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp),
                    shape = RoundedCornerShape(22.dp),
                    color = CallPremiumColors.primarySoft
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = CallPremiumColors.ink
                        )
                        Spacer(Modifier.size(10.dp))
                        Text(
                            text = "等待对方响应",
                            color = CallPremiumColors.ink,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            // After the invitation is out, a second way back is offered in the body. Before that,
            // only the header arrow leads back.
            if (state.callId != null) {
                TextButton(
                    onClick = { onAction(CallConfirmScreenAction.Back) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = !state.busy
                ) {
                    Text("返回聊天", color = CallPremiumColors.secondary)
                }
            }
            // Because insufficient already requires payerMale, this branch is the low-balance
            // case. Every other case, including a missing quote or the inviting side, shows
            // Refresh instead.
            if (payerMale && insufficient) {
                TextButton(
                    onClick = { onAction(CallConfirmScreenAction.Recharge) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = !state.busy
                ) {
                    Text("去充值", color = CallPremiumColors.primary, fontWeight = FontWeight.Bold)
                }
            } else {
                TextButton(
                    onClick = { onAction(CallConfirmScreenAction.Refresh) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = !state.busy
                ) {
                    Text("刷新费用", color = CallPremiumColors.primary)
                }
            }
        }
        // Drawn after the Column inside the same Scaffold padding, so a thin bar marks refreshes
        // at the top of the content once a quote is on screen. The centred spinner covers the
        // first load.
        if (state.busy && state.quote != null) {
            LinearProgressIndicator(
                modifier = Modifier.padding(padding).fillMaxWidth(),
                color = CallPremiumColors.primary,
                trackColor = CallPremiumColors.primarySoft
            )
        }
    }
}

/**
 * Top bar with a back target that is disabled while busy, so leaving cannot interrupt an action in
 * flight.
 */
@Composable
private fun CallConfirmHeader(
    title: String,
    busy: Boolean,
    onBack: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(CallPremiumColors.background)
            .statusBarsPadding()
            .heightIn(min = 64.dp)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 48dp circular touch target is mirrored by the trailing 48dp spacer, which keeps the
        // weighted title centred between equal-width sides.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .clickable(
                    enabled = !busy,
                    onClickLabel = "返回聊天",
                    onClick = onBack
                ),
            contentAlignment = Alignment.Center
        ) {
            // A text glyph serves as the back icon, while onClickLabel above gives accessibility
            // services a spoken label for the action.
            Text("‹", color = CallPremiumColors.ink, fontSize = 32.sp, fontWeight = FontWeight.Medium)
        }
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = CallPremiumColors.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.size(48.dp))
    }
}

/**
 * Shows the server quote: price per minute, settlement interval in seconds and the cost of the
 * first billing unit, with the balance row below.
 */
@Composable
private fun MaleQuoteCard(quote: CallQuoteData) {
    CallPremiumCard {
        Text(
            text = "${quote.coinsPerMinute} 聊天币 / 分钟",
            color = CallPremiumColors.ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "每 ${quote.billingUnitSec} 秒结算一次 · 首计费单位 ${quote.unitCoins} 币",
            color = CallPremiumColors.secondary,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(14.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("当前余额", color = CallPremiumColors.tertiary, fontSize = 12.sp)
            // A null balance shows a fallback saying the server's figure applies instead of a
            // number. This matches insufficient staying false when the balance is unknown.
            Text(
                text = quote.availableBalance?.let { "$it 币" } ?: "以服务端为准",
                color = CallPremiumColors.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "接通后才开始实际扣费",
            color = CallPremiumColors.tertiary,
            fontSize = 11.sp
        )
    }
}

/**
 * Static text only; it reads no quote fields, even though a loaded quote is required before it is
 * shown.
 */
@Composable
private fun FemaleInvitationCard() {
    CallPremiumCard {
        Text("发送邀请", color = CallPremiumColors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            "你不需要确认费用。对方接听后会看到结算提示；对方拒绝或超时不会产生通话费用。",
            color = CallPremiumColors.secondary,
            fontSize = 13.sp,
            lineHeight = 20.sp
        )
    }
}

/**
 * Shared rounded surface used by the waiting, quote and invitation cards. Its children are stacked
 * in a padded Column, so callers pass rows of content without their own layout.
 */
@Composable
private fun CallPremiumCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = CallPremiumColors.surface
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            content()
        }
    }
}

/**
 * Error row whose message takes all width left over by the optional action button.
 */
@Composable
private fun CallErrorCard(
    error: PresentedError,
    onRetry: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = CallPremiumColors.errorSoft
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = error.message,
                modifier = Modifier.weight(1f),
                color = CallPremiumColors.ink,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
            // The retry button appears only when the error supplies a recoveryLabel. The label
            // text comes from the error, but the action is whatever onRetry does, which the main
            // screen maps to Refresh.
            error.recoveryLabel?.let { label ->
                TextButton(onClick = onRetry) {
                    Text(label, color = CallPremiumColors.primary)
                }
            }
        }
    }
}
