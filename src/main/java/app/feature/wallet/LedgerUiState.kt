/*
 * Holds the ledger screen's immutable state: loaded items and recharge orders, a paging cursor,
 * the active filter, the open item and recharge detail, plus busy and error flags.
 */
package app.feature.wallet

import app.core.network.LedgerItemData
import app.core.network.RechargeOrderHistoryItemData
import app.core.network.RechargeResultData
import app.core.ui.PresentedError

data class LedgerUiState(
    val items: List<LedgerItemData> = emptyList(),
    val rechargeOrders: List<RechargeOrderHistoryItemData> = emptyList(),
    val nextCursor: String? = null,
    val filter: LedgerFilter = LedgerFilter.ALL,
    val expandedLedgerId: Long? = null,
    val rechargeDetailOrderId: Long? = null,
    val rechargeDetail: RechargeResultData? = null,
    val busy: Boolean = false,
    val error: PresentedError? = null,
)
