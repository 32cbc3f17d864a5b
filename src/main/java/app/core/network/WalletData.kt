/*
 * Wallet state: available and reserved balances as Long counts, plus the pricing that applies.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class WalletData(
    @Json(name = "available_balance") val availableBalance: Long,
    @Json(name = "reserved_balance") val reservedBalance: Long,
    @Json(name = "pricing") val pricing: WalletPricingData,
)
