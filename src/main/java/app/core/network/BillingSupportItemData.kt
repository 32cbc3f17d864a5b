/*
 * Holds one billing support item parsed from JSON: its reference, issue type and status, optional
 * money, coin and call-time figures, and the state of any active ticket.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Json names sit on constructor parameters to map the snake_case keys. Non-null fields such as
 * activeTicketNeedsUserAction and activeTicketRequestedPrompts have no defaults, so the payload
 * must supply them.
 */
@JsonClass(generateAdapter = false)
data class BillingSupportItemData(
    @param:Json(name = "reference_id") val referenceId: Long,
    @param:Json(name = "issue_type") val issueType: String,
    @param:Json(name = "display_status") val displayStatus: String,
    @param:Json(name = "amount_fen") val amountFen: Long?,
    @param:Json(name = "coin_amount") val coinAmount: Long?,
    @param:Json(name = "media_type") val mediaType: String?,
    @param:Json(name = "connected_seconds") val connectedSeconds: Long?,
    @param:Json(name = "charged_coins") val chargedCoins: Long?,
    @param:Json(name = "occurred_at") val occurredAt: String,
    @param:Json(name = "active_ticket_id") val activeTicketId: Long?,
    @param:Json(name = "active_ticket_display_status") val activeTicketDisplayStatus: String?,
    @param:Json(name = "active_ticket_needs_user_action") val activeTicketNeedsUserAction: Boolean,
    @param:Json(name = "active_ticket_requested_prompts") val activeTicketRequestedPrompts: List<String>,
    @param:Json(name = "active_ticket_due_at") val activeTicketDueAt: String?,
)
