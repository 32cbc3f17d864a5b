/*
 * Holds a wallet summary's available and reserved balances plus pricing, mapped from snake_case
 * JSON keys.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter false, Moshi uses no generated adapter here and must be given a reflective
 * one.
 */
@JsonClass(generateAdapter = false)
data class WalletSummaryData(
    @Json(name = "available_balance")
    val availableBalance: Long,
    @Json(name = "reserved_balance")
    val reservedBalance: Long,
    @Json(name = "pricing")
    val pricing: WalletPricingData,
)
