/*
 * Models a recharge result: the order id, a screen status string, an optional receipt and the new
 * balance.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class RechargeResultData(
    @Json(name = "order_id") val orderId: Long,
    @Json(name = "screen_status") val screenStatus: String,
    @Json(name = "receipt") val receipt: RechargeReceiptData?,
    @Json(name = "new_balance") val newBalance: Long,
)
