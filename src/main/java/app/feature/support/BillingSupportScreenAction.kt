/*
 * Defines the closed set of actions a billing support screen can send. Actions that carry no data
 * are singleton data objects. Actions that carry a string, a reference id or a ticket id are data
 * classes, so two actions with equal values compare equal.
 */
package app.feature.support

/**
 * Because the interface is sealed, a when over these actions can cover every case without an else
 * branch.
 */
sealed interface BillingSupportScreenAction {
    data object Back : BillingSupportScreenAction
    data class OpenIssueType(val value: String) : BillingSupportScreenAction
    data object OpenTickets : BillingSupportScreenAction
    data object OpenSupplement : BillingSupportScreenAction
    data class SelectItem(val referenceId: Long) : BillingSupportScreenAction
    data class SelectTopic(val value: String) : BillingSupportScreenAction
    data class DescriptionChanged(val value: String) : BillingSupportScreenAction
    data object Submit : BillingSupportScreenAction
    data class SelectTicket(val ticketId: Long) : BillingSupportScreenAction
    data class SupplementChanged(val value: String) : BillingSupportScreenAction
    data object SubmitSupplement : BillingSupportScreenAction
    data object NeedFurtherHelp : BillingSupportScreenAction
    data object Retry : BillingSupportScreenAction
}
