/*
 * Shows the coin balance, the recharge packages and the state of a recharge in progress, all from
 * a WalletUiState, and sends each user step as a WalletScreenAction. rechargeState reduces the
 * order fields to a ConsumerRechargeState; WALLET draws the package picker, and every other state
 * draws RechargeStatusCard with text chosen by presentation. Once the state carries an Alipay
 * order string, a LaunchedEffect runs the payment SDK and reports the result status back through
 * onAction. The caller must then update the state, or clear the order string, for the screen to
 * move on.
 */
package app.feature.wallet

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.feature.settings.settingsBackground
import app.feature.settings.settingsDanger
import app.feature.settings.settingsInk
import app.feature.settings.settingsMuted
import app.feature.settings.settingsSurface
import app.feature.settings.settingsViolet
import app.feature.settings.settingsVioletSoft
import kotlinx.coroutines.CancellationException

@Composable
fun WalletScreen(state: WalletUiState, onAction: (WalletScreenAction) -> Unit) {
    // Read in composition, because LocalContext cannot be read inside the effect's coroutine.
    val context = LocalContext.current
    // A new order string opens Alipay once; its result status goes back to the coordinator.
    state.alipayOrderString?.let { orderString ->
        LaunchedEffect(orderString) {
            // Any failure becomes a status string, so onAction is always called once for each run
            // that finishes.
            val status = try {
                // findActivity returning null gives "activity_unavailable" without calling the
                // SDK.
                context.findActivity()?.let { runAlipayAppPay(it, orderString) } ?: "activity_unavailable"
            } catch (error: CancellationException) {
                // Rethrown so that leaving composition, or a new order string, cancels the run
                // instead of being reported as "sdk_error".
                throw error
            } catch (_: Exception) {
                "sdk_error"
            }
            // Keyed on the order string, so the same string does not re-run the payment on
            // recomposition; only a different string starts a new one.
            onAction(WalletScreenAction.AlipaySdkResult(status))
        }
    }
    // Derived again on every recomposition, so the view always follows the latest order fields.
    val recharge = rechargeState(state)
    Column(Modifier.fillMaxSize().background(settingsBackground).safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { onAction(WalletScreenAction.Back) }, content = WalletScreenLabels.backLabel)
            Text("钱包", Modifier.weight(1f), color = settingsInk, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            TextButton(onClick = { onAction(WalletScreenAction.OpenLedger) }, content = WalletScreenLabels.mutedLedgerLabel)
            TextButton(onClick = { onAction(WalletScreenAction.OpenSupport) }, content = WalletScreenLabels.mutedSupportLabel)
        }
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = settingsViolet)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Column(Modifier.fillMaxWidth().background(settingsViolet, RoundedCornerShape(20.dp)).padding(20.dp)) {
                Text("可用金币", color = Color.White, fontSize = 13.sp)
                // A dash stands in for the balance until a wallet has loaded.
                Text(state.wallet?.availableBalance?.toString() ?: "—", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                state.wallet?.let { Text("冻结中 ${it.reservedBalance} · 语音 ${it.pricing.audioCoinsPerMinute}/分钟 · 视频 ${it.pricing.videoCoinsPerMinute}/分钟", color = Color.White, fontSize = 12.sp) }
            }
            state.error?.let { error ->
                Row(Modifier.fillMaxWidth().background(settingsSurface, RoundedCornerShape(14.dp)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(error.message, Modifier.weight(1f), color = settingsDanger, fontSize = 13.sp)
                    TextButton(onClick = { onAction(WalletScreenAction.Refresh) }, content = WalletScreenLabels.retryLabel)
                }
            }
            // Packages are offered only when there is no orderId; any existing order shows its
            // status card instead.
            if (recharge == ConsumerRechargeState.WALLET) {
                Text("选择充值套餐", color = settingsInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // Sorted on every recomposition, so the order in the state does not matter.
                state.packages.sortedBy { it.displayOrder }.forEach { item ->
                    val selected = item.packageId == state.selectedPackageId
                    // An unselected row draws its border in the surface colour, so selecting a row
                    // changes colours without changing its size.
                    Row(
                        Modifier.fillMaxWidth()
                            .background(if (selected) settingsVioletSoft else settingsSurface, RoundedCornerShape(14.dp))
                            .border(1.dp, if (selected) settingsViolet else settingsSurface, RoundedCornerShape(14.dp))
                            .clickable(enabled = !state.busy) { onAction(WalletScreenAction.SelectPackage(item.packageId)) }
                            .padding(16.dp),
                    ) {
                        Text("${item.coinAmount} 金币", Modifier.weight(1f), color = settingsInk, fontWeight = FontWeight.SemiBold)
                        // Prices are stored in fen: 9900 shows as "¥99.00".
                        Text("¥%.2f".format(item.amountFen / 100.0), color = settingsMuted)
                    }
                }
                state.paymentNotice?.let { Text(it, color = settingsMuted, fontSize = 12.sp) }
                // Needs a selected package and an idle screen; CreatePayment itself carries no
                // package id, so the handler reads the selection from its own state.
                Button(
                    onClick = { onAction(WalletScreenAction.CreatePayment) },
                    enabled = state.selectedPackageId != null && !state.busy,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = settingsViolet),
                ) { Text("支付宝支付") }
            } else {
                // Reached for every state except WALLET, which is why presentation's WALLET case
                // is never shown here.
                RechargeStatusCard(recharge, state, onAction)
            }
        }
    }
}

/** Where the current recharge stands, from the order and result the coordinator holds. */
private fun rechargeState(state: WalletUiState): ConsumerRechargeState = when {
    // The first match wins. With an orderId and no order string, a screenStatus of "credited" wins
    // over an orderStatus of "closed", because it is checked first. An order with no result yet
    // falls through to CONFIRMING.
    state.orderId == null -> ConsumerRechargeState.WALLET
    state.alipayOrderString != null -> ConsumerRechargeState.WAITING_PAYMENT
    state.rechargeResult?.screenStatus == "credited" -> ConsumerRechargeState.CREDITED
    state.rechargeResult?.screenStatus == "reconciling" -> ConsumerRechargeState.RECONCILING
    // A closed order counts as not completed whether the order or the result reports it.
    state.orderStatus == "closed" || state.rechargeResult?.screenStatus == "closed" -> ConsumerRechargeState.NOT_COMPLETED
    else -> ConsumerRechargeState.CONFIRMING
}

/**
 * Maps each state to its icon, title, subtitle and icon background; WALLET shares the waiting text
 * only so that the when covers every value.
 */
private fun presentation(recharge: ConsumerRechargeState): StatusPresentation = when (recharge) {
    ConsumerRechargeState.WALLET, ConsumerRechargeState.WAITING_PAYMENT ->
        StatusPresentation("…", "等待支付", "正在打开支付宝，请在支付宝中完成付款。", settingsVioletSoft)
    ConsumerRechargeState.CONFIRMING ->
        StatusPresentation("◔", "正在确认支付结果", "到账以服务端确认结果为准，可稍后刷新状态。", settingsVioletSoft)
    ConsumerRechargeState.CREDITED -> StatusPresentation("✓", "充值成功", "金币已到账。", Color(0xFFEAF6F0))
    ConsumerRechargeState.RECONCILING ->
        StatusPresentation("↻", "正在核对", "支付渠道结果正在与服务端核对，请稍后查看账单。", settingsVioletSoft)
    ConsumerRechargeState.NOT_COMPLETED -> StatusPresentation("×", "支付未完成", "本次订单未支付，未扣款，也不会到账。", Color(0xFFFCECEF))
}

@Composable
private fun RechargeStatusCard(recharge: ConsumerRechargeState, state: WalletUiState, onAction: (WalletScreenAction) -> Unit) {
    val status = presentation(recharge)
    Column(
        Modifier.fillMaxWidth().background(settingsSurface, RoundedCornerShape(20.dp)).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.size(56.dp).background(status.iconBackground, CircleShape), contentAlignment = Alignment.Center) {
            Text(status.icon, color = settingsInk, fontSize = 24.sp)
        }
        Text(status.title, color = settingsInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(status.subtitle, color = settingsMuted, fontSize = 13.sp)
        // The server's display status is shown whenever present, under any of the card's states.
        state.displayStatus?.let { Text("订单状态：$it", color = settingsMuted, fontSize = 12.sp) }
        state.rechargeResult?.receipt?.let { Text("到账 ${it.coinAmount} 金币 · 余额 ${state.rechargeResult.newBalance}", color = settingsInk, fontSize = 13.sp) }
        // Refreshing the result is offered only while the outcome is still pending.
        if (recharge == ConsumerRechargeState.CONFIRMING || recharge == ConsumerRechargeState.RECONCILING) {
            Button(
                onClick = { onAction(WalletScreenAction.RefreshPaymentResult) },
                enabled = !state.busy,
                colors = ButtonDefaults.buttonColors(containerColor = settingsViolet),
                content = WalletScreenLabels.refreshStatusLabel,
            )
        }
        Row {
            // Returning to the wallet sends Refresh rather than Back; leaving the card is up to
            // the handler.
            OutlinedButton(onClick = { onAction(WalletScreenAction.Refresh) }, content = WalletScreenLabels.backToWalletLabel)
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { onAction(WalletScreenAction.OpenLedger) }, content = WalletScreenLabels.ledgerLabel)
        }
        OutlinedButton(onClick = { onAction(WalletScreenAction.OpenSupport) }, content = WalletScreenLabels.supportLabel)
    }
}
