/*
 * Lists the actions the ledger screen can send: singletons for plain actions, and data classes for
 * actions that carry a filter or ids.
 */
package app.feature.wallet

sealed interface LedgerScreenAction {
    data object Refresh : LedgerScreenAction
    data object LoadMore : LedgerScreenAction
    data object Back : LedgerScreenAction
    data object OpenGeneralSupport : LedgerScreenAction
    /**
     * Both ids default to null, so a support request may name an order, a call, or neither.
     */
    data class OpenSupportForItem(val orderId: Long? = null, val callId: Long? = null) : LedgerScreenAction
    data class SelectFilter(val filter: LedgerFilter) : LedgerScreenAction
    data class ToggleItem(val ledgerId: Long, val rechargeOrderId: Long? = null) : LedgerScreenAction
}
