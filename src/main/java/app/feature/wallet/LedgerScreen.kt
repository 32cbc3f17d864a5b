/*
 * Renders a wallet ledger screen as stateless Compose code. LedgerScreen reads one LedgerUiState
 * and reports every user intent as a LedgerScreenAction through onAction, keeping no state beyond
 * scroll positions. The filter picks which list is drawn: RECHARGE shows recharge orders as fixed
 * RechargeOrderCard rows, and every other filter shows the state's ledger items as expandable
 * LedgerEntryCard rows, both grouped under per-day headers. Expansion and the loaded recharge
 * result come from the state, so a tap only emits ToggleItem and the card changes on the next
 * state. The private helpers at the end map server codes to display text and format coins, fen
 * amounts, durations and ISO instants in the device zone, falling back to fixed text on missing or
 * unparseable values. Every button and clickable card is disabled while state.busy is true.
 */
package app.feature.wallet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.core.network.LedgerItemData
import app.core.network.RechargeOrderHistoryItemData
import app.core.network.RechargeResultData
import app.feature.settings.settingsBackground
import app.feature.settings.settingsDivider
import app.feature.settings.settingsInk
import app.feature.settings.settingsMuted
import app.feature.settings.settingsQuiet
import app.feature.settings.settingsSurface
import app.feature.settings.settingsSurfaceSubtle
import app.feature.settings.settingsViolet
import app.feature.settings.settingsVioletSoft

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Draws the whole screen from one LedgerUiState. The outer Column scrolls vertically, so every row
 * below is composed eagerly rather than lazily. Each interaction goes to onAction, and nothing
 * here changes state directly.
 */
@Composable
fun LedgerScreen(
    state: LedgerUiState,
    onAction: (LedgerScreenAction) -> Unit,
) {
    Scaffold(
        containerColor = settingsBackground,
    ) { innerPadding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .statusBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 8.dp),
        ) {
            LedgerTopBar(
                busy = state.busy,
                onBack = { onAction(LedgerScreenAction.Back) },
            )

            Text(
                text = "聊天币变动与充值订单均以服务端记录为准",
                color = settingsMuted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 2.dp, bottom = 15.dp),
            )

            // Only the presence of an error matters here; its value is never shown, and the card's
            // retry sends Refresh.
            state.error?.let {
                LedgerErrorCard(
                    busy = state.busy,
                    onRetry = { onAction(LedgerScreenAction.Refresh) },
                )
                Spacer(Modifier.height(14.dp))
            }

            LedgerFilterBar(
                filter = state.filter,
                busy = state.busy,
                onSelect = { onAction(LedgerScreenAction.SelectFilter(it)) },
            )
            Spacer(Modifier.height(14.dp))

            // Which list counts depends on the filter: RECHARGE reads rechargeOrders, and every
            // other filter reads items exactly as given, since this screen does no filtering
            // itself. For example, with filter DEBIT, empty items and non-empty rechargeOrders,
            // hasRows is false.
            val hasRows = if (state.filter == LedgerFilter.RECHARGE) state.rechargeOrders.isNotEmpty() else state.items.isNotEmpty()
            // The empty message waits until loading ends. While busy with no rows, the list
            // branches below draw nothing, and the spinner after them fills the space.
            if (!hasRows && !state.busy) {
                // filtered is true for RECHARGE and DEBIT, which switches the text to suggest
                // another category.
                LedgerEmptyState(filtered = state.filter != LedgerFilter.ALL)
            } else if (state.filter == LedgerFilter.RECHARGE) {
                RechargeOrderItems(
                    items = state.rechargeOrders,
                    busy = state.busy,
                    onAction = onAction,
                )
            } else {
                LedgerItems(
                    state = state,
                    onAction = onAction,
                )
            }

            // Shown only when there are no rows to look at; with rows visible, the top bar's small
            // spinner is the only loading sign.
            if (state.busy && !hasRows) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 36.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = settingsViolet,
                        strokeWidth = 2.dp,
                    )
                }
            }

            // A non-null nextCursor shows the button under any filter; during a load it stays
            // visible but is disabled and relabelled. The end-of-list note needs both rows and no
            // cursor, so an empty list shows only the empty state.
            if (state.nextCursor != null) {
                Spacer(Modifier.height(14.dp))
                Button(
                    onClick = { onAction(LedgerScreenAction.LoadMore) },
                    enabled = !state.busy,
                    shape = RoundedCornerShape(14.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = settingsSurface,
                            contentColor = settingsInk,
                        ),
                    border = BorderStroke(1.dp, settingsDivider),
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                ) {
                    Text(if (state.busy) "加载中" else "加载更多", fontWeight = FontWeight.SemiBold)
                }
            } else if (hasRows) {
                Text(
                    text = "没有更多了",
                    color = settingsQuiet,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                )
            }

            // The general support entry is always present, unlike the per-row support buttons,
            // which depend on the row type.
            TextButton(
                onClick = { onAction(LedgerScreenAction.OpenGeneralSupport) },
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp).height(48.dp),
            ) {
                Text("账户问题咨询", color = settingsViolet, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * The right-hand box is the same 48dp as the back button, so the weighted title stays centred
 * between them. It holds a small spinner while busy and is empty otherwise.
 */
@Composable
private fun LedgerTopBar(
    busy: Boolean,
    onBack: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(54.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(
            onClick = onBack,
            enabled = !busy,
            modifier = Modifier.size(48.dp),
            contentPadding = PaddingValues(0.dp),
        ) {
            Text("‹", color = settingsInk, fontSize = 32.sp, lineHeight = 34.sp)
        }
        Text(
            text = "账单",
            color = settingsInk,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Center,
        )
        Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.Center) {
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = settingsViolet,
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}

/**
 * Offers only ALL, RECHARGE and DEBIT as chips, even though consumerLabel also names RESERVE and
 * RELEASE. The selected chip is not clickable, so tapping it never re-emits the current filter,
 * and no chip reacts while busy.
 */
@Composable
private fun LedgerFilterBar(
    filter: LedgerFilter,
    busy: Boolean,
    onSelect: (LedgerFilter) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        listOf(LedgerFilter.ALL, LedgerFilter.RECHARGE, LedgerFilter.DEBIT).forEach { item ->
            val selected = item == filter
            Box(
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(if (selected) settingsViolet else settingsSurface)
                        .border(1.dp, if (selected) settingsViolet else settingsDivider, RoundedCornerShape(999.dp))
                        .clickable(enabled = !busy && !selected) { onSelect(item) }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = item.consumerLabel(),
                    color = if (selected) settingsSurface else settingsInk,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Groups items by the local calendar day of createdAt. groupBy keeps the order in which each day
 * first appears, so a day that shows up again later in the list is merged into its first group.
 * Items whose createdAt does not parse share a null-keyed group with the earlier label.
 */
@Composable
private fun LedgerItems(
    state: LedgerUiState,
    onAction: (LedgerScreenAction) -> Unit,
) {
    state.items.groupBy { it.createdAt.ledgerDate() }.forEach { (date, rows) ->
        Text(
            text = date.ledgerDateLabel(),
            color = settingsMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 2.dp, top = 9.dp, bottom = 7.dp),
        )

        rows.forEach { item ->
            val expanded = state.expandedLedgerId == item.ledgerId
            // The loaded recharge result belongs only to the recharge entry of the same order.
            val detail = state.rechargeDetail.takeIf {
                // The type check keeps the detail off any non-recharge row whose bizId happens to
                // equal the loaded order id.
                state.rechargeDetailOrderId == item.bizId && item.isRechargeEntry()
            }

            // onToggle sends the ledger id plus, only for recharge entries, the order id held in
            // bizId, so the receiver knows which order to load; other rows send null. onSupport is
            // null when supportActionFor returns no action, which hides the card's support button.
            LedgerEntryCard(
                item = item,
                expanded = expanded,
                rechargeDetail = detail,
                busy = state.busy,
                onToggle = {
                    onAction(
                        LedgerScreenAction.ToggleItem(
                            ledgerId = item.ledgerId,
                            rechargeOrderId = item.bizId.takeIf { item.isRechargeEntry() },
                        ),
                    )
                },
                onSupport = supportActionFor(item)?.let { action ->
                    { onAction(action) }
                },
            )
            Spacer(Modifier.height(10.dp))
        }
    }
}

/**
 * Recharge orders are grouped by day the same way as ledger items, and each order card gets a
 * support callback carrying its own orderId.
 */
@Composable
private fun RechargeOrderItems(
    items: List<RechargeOrderHistoryItemData>,
    busy: Boolean,
    onAction: (LedgerScreenAction) -> Unit,
) {
    items.groupBy { it.createdAt.ledgerDate() }.forEach { (date, rows) ->
        Text(
            text = date.ledgerDateLabel(),
            color = settingsMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 2.dp, top = 9.dp, bottom = 7.dp),
        )

        rows.forEach { row ->
            RechargeOrderCard(
                item = row,
                busy = busy,
                onSupport = {
                    onAction(LedgerScreenAction.OpenSupportForItem(orderId = row.orderId))
                },
            )
            Spacer(Modifier.height(10.dp))
        }
    }
}

/**
 * Shows one recharge order: the amount from fen, a status label, the coin amount and the channel.
 * The trade-number suffix row appears only when present, and the reason row only for failure codes
 * that rechargeFailureLabel knows. These cards never expand.
 */
@Composable
private fun RechargeOrderCard(
    item: RechargeOrderHistoryItemData,
    busy: Boolean,
    onSupport: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(17.dp))
                .background(settingsSurface)
                .border(1.dp, settingsDivider, RoundedCornerShape(17.dp))
                .padding(horizontal = 16.dp, vertical = 15.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("${item.amountFen.formatYuan()} 充值", color = settingsInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    text = "${item.createdAt.formatLedgerTime()} · 订单 ${item.orderId}",
                    color = settingsMuted,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            Text(item.displayStatus.rechargeOrderStatusLabel(), color = settingsInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }

        LedgerDetailRow("聊天币", "${item.coinAmount} 币")
        // Only the alipay_app channel code gets a display name; any other code is shown raw.
        LedgerDetailRow("支付渠道", if (item.channel == "alipay_app") "支付宝" else item.channel)
        item.providerTradeNoSuffix?.let { LedgerDetailRow("交易号尾号", it) }
        item.failureReason.rechargeFailureLabel()?.let { LedgerDetailRow("未完成原因", it) }

        // Every order gets this button, whatever its status.
        TextButton(onClick = onSupport, enabled = !busy, modifier = Modifier.fillMaxWidth().height(48.dp)) {
            Text("对此笔充值有疑问", color = settingsViolet, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * The whole card toggles expansion on tap. expanded and rechargeDetail come from the caller, so
 * the card holds no state. Collapsed, it shows title, time and category, the signed amount and the
 * available balance, plus the duration for call bills.
 */
@Composable
private fun LedgerEntryCard(
    item: LedgerItemData,
    expanded: Boolean,
    rechargeDetail: RechargeResultData?,
    busy: Boolean,
    onToggle: () -> Unit,
    onSupport: (() -> Unit)?,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(17.dp))
                .background(settingsSurface)
                .border(1.dp, settingsDivider, RoundedCornerShape(17.dp))
                .clickable(enabled = !busy) { onToggle() }
                .padding(horizontal = 16.dp, vertical = 15.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(item.consumerLedgerTitle(), color = settingsInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    text = "${item.createdAt.formatLedgerTime()} · ${item.type.consumerLedgerCategory()}",
                    color = settingsMuted,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            Text(item.amount.formatSignedCoins(), color = settingsInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }

        if (item.isCallBill()) {
            // Any non-null callStatus other than ended adds a settling suffix; a null status adds
            // nothing.
            Text(
                text = "通话时长 ${formatCallBillDuration(item.callConnectedSeconds)}${if (item.callStatus != null && item.callStatus != "ended") " · 结算中" else ""}",
                color = settingsInk,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 9.dp),
            )
        }

        Text(
            text = "变动后可用 ${item.availableAfter} 币",
            color = settingsMuted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 11.dp),
        )

        if (expanded) {
            HorizontalDivider(
                color = settingsDivider,
                modifier = Modifier.padding(vertical = 13.dp),
            )
            LedgerDetailRow("类型", item.consumerLedgerTitle())
            if (item.isCallBill()) {
                LedgerDetailRow("通话时长", formatCallBillDuration(item.callConnectedSeconds))
                // When a start or end time is missing, a null callStatus reads as unverified,
                // while a known status means the call never connected or has not ended. A
                // timestamp that fails to parse falls back to the unverified text inside
                // formatCallBillTime.
                LedgerDetailRow("接通时间", item.callStartedAt?.formatCallBillTime() ?: if (item.callStatus == null) "待核实" else "未接通")
                LedgerDetailRow("结束时间", item.callEndedAt?.formatCallBillTime() ?: if (item.callStatus == null) "待核实" else "尚未结束")
                LedgerDetailRow("总扣币", item.amount.formatSignedCoins())
            } else {
                LedgerDetailRow("聊天币变动", item.amount.formatSignedCoins())
            }
            LedgerDetailRow("变动后可用", "${item.availableAfter} 币")
            // Only reserve and release rows show the frozen balance after the change.
            if (item.type == "call_reserve" || item.type == "call_release") {
                LedgerDetailRow("变动后冻结", "${item.reservedAfter} 币")
            }
            if (item.type == "call_reserve") {
                Text(
                    text = "这是付费通话发起时的冻结记录，不代表最终扣费。",
                    color = settingsQuiet,
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }

            // Present only for the expanded recharge entry whose order id matches
            // rechargeDetailOrderId. A receipt, when the result carries one, adds the credited
            // coins.
            rechargeDetail?.let { detail ->
                Spacer(Modifier.height(8.dp))
                LedgerDetailRow("充值结果", detail.screenStatus.consumerRechargeResult())
                detail.receipt?.let { receipt ->
                    LedgerDetailRow("到账聊天币", "${receipt.coinAmount} 币")
                }
            }

            // Null for rows that supportActionFor rejects, such as call_reserve. The label uses
            // recharge text for recharge entries and call text otherwise, because the only other
            // rows with an action are call_debit and call_release.
            onSupport?.let {
                TextButton(onClick = it, enabled = !busy, modifier = Modifier.fillMaxWidth().height(48.dp).padding(top = 6.dp)) {
                    Text(
                        text = if (item.isRechargeEntry()) "对此笔充值有疑问" else "对此笔通话有疑问",
                        color = settingsViolet,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/**
 * The label takes all remaining width through weight, so the value sits at the right edge at its
 * natural width.
 */
@Composable
private fun LedgerDetailRow(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            color = settingsMuted,
            fontSize = 12.sp,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = value,
            color = settingsInk,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun LedgerEmptyState(filtered: Boolean) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(settingsSurfaceSubtle)
                .padding(horizontal = 20.dp, vertical = 30.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = if (filtered) "没有找到这类账单" else "还没有账单记录",
            color = settingsInk,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = if (filtered) "可以切换到其他分类查看记录。" else "充值、通话扣费等聊天币变动会显示在这里。",
            color = settingsMuted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 7.dp),
        )
    }
}

@Composable
private fun LedgerErrorCard(
    busy: Boolean,
    onRetry: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(settingsVioletSoft)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("暂时没加载成功", color = settingsInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("请检查网络后再试一次。", color = settingsMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 3.dp))
        }
        TextButton(onClick = onRetry, enabled = !busy) {
            Text("重试")
        }
    }
}

/**
 * The when has no else branch, so a new LedgerFilter value will not compile until it gets a label
 * here.
 */
private fun LedgerFilter.consumerLabel(): String =
    when (this) {
        LedgerFilter.ALL -> "全部"
        LedgerFilter.RECHARGE -> "充值订单"
        LedgerFilter.DEBIT -> "扣费"
        LedgerFilter.RESERVE -> "冻结"
        LedgerFilter.RELEASE -> "返还"
    }

/**
 * A call bill needs both the call_session business type and the call_debit type. Reserve and
 * release rows of the same session are not bills and get no duration or time rows.
 */
private fun LedgerItemData.isCallBill(): Boolean =
    bizType == "call_session" && type == "call_debit"

/**
 * The media type is consulted only for call bills. An unknown media type, or any other row, falls
 * back to the title chosen by ledger type.
 */
private fun LedgerItemData.consumerLedgerTitle(): String =
    when {
        isCallBill() && callMediaType == "video" -> "视频通话"
        isCallBill() && callMediaType == "audio" -> "语音通话"
        else -> type.consumerLedgerTitle()
    }

/**
 * Prints date and time to the second in the device zone. Any parse failure yields the unverified
 * text instead of throwing.
 */
private fun String.formatCallBillTime(): String =
    runCatching {
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .format(Instant.parse(this).atZone(ZoneId.systemDefault()))
    }.getOrDefault("待核实")

/**
 * Null or negative input means unknown. Once a larger unit is non-zero, the smaller units print
 * even when they are zero: 3725 gives 1 hour 2 min 5 s, 3600 gives 1 hour 0 min 0 s, 65 gives 1
 * min 5 s, and 0 gives 0 s.
 */
fun formatCallBillDuration(seconds: Long?): String {
    if (seconds == null || seconds < 0) return "待核实"
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    val remainingSeconds = seconds % 60
    return when {
        hours > 0 -> "${hours}小时${minutes}分${remainingSeconds}秒"
        minutes > 0 -> "${minutes}分${remainingSeconds}秒"
        else -> "${remainingSeconds}秒"
    }
}

/**
 * Unrecognised types fall back to a generic account-change title.
 */
private fun String.consumerLedgerTitle(): String =
    when (this) {
        "recharge" -> "充值到账"
        "call_debit" -> "通话扣费"
        "call_reserve" -> "通话冻结"
        "call_release" -> "通话返还"
        else -> "账户变动"
    }

/**
 * All three call types share one category; any type other than recharge and those three maps to
 * the account category.
 */
private fun String.consumerLedgerCategory(): String =
    when (this) {
        "recharge" -> "充值"
        "call_debit", "call_reserve", "call_release" -> "通话"
        else -> "账户"
    }

/**
 * Both fields must match. For such an entry, this screen treats bizId as the recharge order id.
 */
private fun LedgerItemData.isRechargeEntry(): Boolean =
    type == "recharge" && bizType == "recharge_order"

/**
 * Recharge entries link support by order id, and call_debit and call_release rows of a call
 * session by call id, both taken from bizId. call_reserve and every other row get null, so no
 * support button is drawn for them.
 */
private fun supportActionFor(item: LedgerItemData): LedgerScreenAction.OpenSupportForItem? =
    when {
        item.isRechargeEntry() -> LedgerScreenAction.OpenSupportForItem(orderId = item.bizId)
        item.bizType == "call_session" && item.type in setOf("call_debit", "call_release") ->
            LedgerScreenAction.OpenSupportForItem(callId = item.bizId)
        else -> null
    }

/**
 * Only positive amounts get a plus sign; negatives keep their own minus and zero stays unsigned.
 * So 5 gives +5 币, -3 gives -3 币 and 0 gives 0 币.
 */
private fun Long.formatSignedCoins(): String =
    if (this > 0) "+$this 币" else "$this 币"

/**
 * Matching is case-insensitive, and any unlisted status shows the still-confirming text.
 */
private fun String.consumerRechargeResult(): String =
    when (lowercase()) {
        "credited" -> "已到账"
        "reconciling" -> "核对中"
        "closed" -> "未完成"
        else -> "到账确认中"
    }

/**
 * Case-insensitive. Awaiting-callback and crediting share one label, and anything unlisted reads
 * as processing.
 */
private fun String.rechargeOrderStatusLabel(): String =
    when (lowercase()) {
        "credited" -> "已到账"
        "payment_pending" -> "等待支付"
        "awaiting_server_callback", "crediting" -> "确认中"
        "reconciling" -> "核对中"
        "failed" -> "支付失败"
        "cancelled" -> "已取消"
        "expired" -> "已超时"
        "closed" -> "未完成"
        else -> "处理中"
    }

/**
 * Unlike the status mappers, this one matches case-sensitively. A null or unknown code returns
 * null, so the caller leaves the row out.
 */
private fun String?.rechargeFailureLabel(): String? =
    when (this) {
        "client_activity_unavailable" -> "未能打开支付应用"
        "client_sdk_error" -> "支付应用调用异常"
        "provider_failed" -> "支付渠道返回失败"
        "user_cancelled" -> "已取消支付"
        "payment_expired" -> "订单已超过 15 分钟支付时限"
        else -> null
    }

/**
 * Splits fen into yuan and a remainder and drops the decimals for whole yuan. So 2000 gives ¥20,
 * 1999 gives ¥19.99, and 1905 gives ¥19.05 because the remainder is padded to two digits.
 */
private fun Long.formatYuan(): String {
    val yuan = this / 100
    val fen = this % 100
    return if (fen == 0L) "¥$yuan" else "¥$yuan.${fen.toString().padStart(2, '0')}"
}

/**
 * Any text that Instant.parse rejects becomes null instead of an exception, so callers choose
 * their own fallback.
 */
private fun String.parseLedgerInstant(): Instant? =
    runCatching { Instant.parse(this) }.getOrNull()

/**
 * Conversion uses the device's current zone, so an entry near midnight can land under a different
 * day header in another zone.
 */
private fun String.ledgerDate(): LocalDate? =
    parseLedgerInstant()?.atZone(ZoneId.systemDefault())?.toLocalDate()

/**
 * Shows hour and minute only, since the date is already given by the group header; unparseable
 * text gets a fixed fallback.
 */
private fun String.formatLedgerTime(): String =
    parseLedgerInstant()
        ?.atZone(ZoneId.systemDefault())
        ?.format(ledgerTimeFormatter)
        ?: "时间以服务端记录为准"

/**
 * Today and yesterday are judged by the device clock at composition time. Older dates print month
 * and day without a year, and a null date, which comes from an unparseable timestamp, gets the
 * earlier label.
 */
private fun LocalDate?.ledgerDateLabel(): String {
    if (this == null) return "较早"
    val today = LocalDate.now()
    return when {
        this == today -> "今天"
        this == today.minusDays(1) -> "昨天"
        else -> format(ledgerDateFormatter)
    }
}

/**
 * DateTimeFormatter is immutable, so one instance of each pattern is shared by every call.
 */
private val ledgerTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
private val ledgerDateFormatter = DateTimeFormatter.ofPattern("M月d日")
