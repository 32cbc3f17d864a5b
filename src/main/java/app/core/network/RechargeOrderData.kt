/*
 * Maps a recharge order JSON object, pairing an order id with its amount_fen, coin amount and
 * status string.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class RechargeOrderData(
    @Json(name = "order_id")
    val orderId: Long,
    @Json(name = "amount_fen")
    val amountFen: Long,
    @Json(name = "coin_amount")
    val coinAmount: Long,
    @Json(name = "order_status")
    val orderStatus: String
)
