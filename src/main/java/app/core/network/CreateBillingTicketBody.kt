/*
 * Request body for opening a billing ticket; the order and call session ids are nullable, so
 * either may be sent as null.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CreateBillingTicketBody(
    @Json(name = "issue_type") val issueType: String,
    @Json(name = "order_id") val orderId: Long?,
    @Json(name = "call_session_id") val callSessionId: Long?,
    @Json(name = "description") val description: String
)
