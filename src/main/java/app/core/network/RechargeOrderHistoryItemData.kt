/*
 * Describes one recharge order in a history list: its amounts and channel, its internal, display
 * and provider statuses, and its timestamps, which are kept as raw strings rather than parsed
 * dates.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The failure reason, provider status, trade number suffix and the paid, closed and recovered
 * times are nullable, so they may be null or missing in the JSON; all other fields are declared
 * non-null.
 */
@JsonClass(generateAdapter = false)
data class RechargeOrderHistoryItemData(
    @Json(name = "order_id")
    val orderId: Long,
    @Json(name = "amount_fen")
    val amountFen: Long,
    @Json(name = "coin_amount")
    val coinAmount: Long,
    @Json(name = "channel")
    val channel: String,
    @Json(name = "order_status")
    val orderStatus: String,
    @Json(name = "display_status")
    val displayStatus: String,
    @Json(name = "failure_reason")
    val failureReason: String?,
    @Json(name = "provider_status")
    val providerStatus: String?,
    @Json(name = "provider_trade_no_suffix")
    val providerTradeNoSuffix: String?,
    @Json(name = "created_at")
    val createdAt: String,
    @Json(name = "payment_expires_at")
    val paymentExpiresAt: String,
    @Json(name = "paid_at")
    val paidAt: String?,
    @Json(name = "closed_at")
    val closedAt: String?,
    @Json(name = "recovered_at")
    val recoveredAt: String?
)
