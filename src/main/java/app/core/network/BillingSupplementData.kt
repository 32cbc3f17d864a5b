/*
 * Describes one billing supplement linked to a ticket by ticketId, with its display status and
 * submission time kept as raw strings.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class BillingSupplementData(
    @Json(name = "supplement_id") val supplementId: Long,
    @Json(name = "ticket_id") val ticketId: Long,
    @Json(name = "display_status") val displayStatus: String,
    @Json(name = "submitted_at") val submittedAt: String,
)
