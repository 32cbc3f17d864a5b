/*
 * Reply to creating a billing ticket: the ticket's id and status string, plus the evidence it
 * requires, as strings.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CreateBillingTicketData(
    @Json(name = "ticket_id") val ticketId: Long,
    @Json(name = "ticket_status") val ticketStatus: String,
    @Json(name = "required_evidence") val requiredEvidence: List<String>
)
