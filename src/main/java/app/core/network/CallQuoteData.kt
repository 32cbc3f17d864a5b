/*
 * Carries a call price quote read from JSON, mapping snake_case keys to read-only Kotlin
 * properties; the payer id and available balance fall back to defaults.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter false, Moshi makes no generated adapter, so parsing relies on a reflective
 * adapter.
 */
@JsonClass(generateAdapter = false)
data class CallQuoteData(
    @Json(name = "quote_id") val quoteId: Long,
    @Json(name = "conversation_id") val conversationId: Long,
    @Json(name = "call_type") val callType: String,
    @Json(name = "price_version") val priceVersion: String,
    @Json(name = "coins_per_minute") val coinsPerMinute: Long,
    @Json(name = "billing_unit_sec") val billingUnitSec: Int,
    @Json(name = "unit_coins") val unitCoins: Long,
    @Json(name = "expires_at") val expiresAt: String,
    @Json(name = "payer_user_id") val payerUserId: Long = 0,
    @Json(name = "available_balance") val availableBalance: Long? = null,
)
