/*
 * Decoded reply holding the order's resulting status string and whether a retry is allowed.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CloseRechargeOrderData(
    @Json(name = "order_status")
    val orderStatus: String,
    @Json(name = "retry_allowed")
    val retryAllowed: Boolean,
)
