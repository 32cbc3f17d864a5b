/*
 * Immutable state for a billing support screen: current page and issue type, paged lists of
 * support items and tickets with next cursors and selections, draft texts, the submitted ticket's
 * id and statuses, and busy and error flags.
 */
package app.feature.support

import app.core.network.BillingSupportItemData
import app.core.network.BillingTicketListItemData
import app.core.ui.PresentedError

/**
 * Every field has a default, so a no-argument construction gives the starting state on the "home"
 * page.
 */
data class BillingSupportUiState(
    val page: String = "home",
    val issueType: String = "recharge_dispute",
    val topic: String = "",
    val preferredReferenceId: Long? = null,
    val items: List<BillingSupportItemData> = emptyList(),
    val itemNextCursor: Long? = null,
    val selectedItem: BillingSupportItemData? = null,
    val tickets: List<BillingTicketListItemData> = emptyList(),
    val ticketNextCursor: Long? = null,
    val selectedTicket: BillingTicketListItemData? = null,
    val description: String = "",
    val supplementContent: String = "",
    val ticketId: Long? = null,
    val ticketStatus: String? = null,
    val submittedDisplayStatus: String? = null,
    val busy: Boolean = false,
    val error: PresentedError? = null,
)
