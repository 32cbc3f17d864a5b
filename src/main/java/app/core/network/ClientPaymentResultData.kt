/*
 * Decodes a payment order result: a numeric id, a raw status string, a display status string and
 * the polling_required flag.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ClientPaymentResultData(
    @Json(name = "order_id")
    val orderId: Long,
    @Json(name = "order_status")
    val orderStatus: String,
    @Json(name = "display_status")
    val displayStatus: String,
    @Json(name = "polling_required")
    val pollingRequired: Boolean,
)
