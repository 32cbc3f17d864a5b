/*
 * Holds a billing support ticket parsed from JSON. It may link to an order or a call session, and
 * carries its status, an optional resolution, and timestamps kept as raw strings.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class BillingTicketData(
    @param:Json(name = "ticket_id") val ticketId: Long,
    @param:Json(name = "issue_type") val issueType: String,
    @param:Json(name = "order_id") val orderId: Long?,
    @param:Json(name = "call_session_id") val callSessionId: Long?,
    @param:Json(name = "status") val status: String,
    @param:Json(name = "resolution") val resolution: String?,
    @param:Json(name = "created_at") val createdAt: String,
    @param:Json(name = "updated_at") val updatedAt: String,
)
