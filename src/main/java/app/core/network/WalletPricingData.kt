/*
 * Per-minute coin prices for audio and video, tagged with a price version and a billing unit in
 * seconds.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class WalletPricingData(
    @Json(name = "price_version") val priceVersion: String,
    @Json(name = "audio_coins_per_minute") val audioCoinsPerMinute: Long,
    @Json(name = "video_coins_per_minute") val videoCoinsPerMinute: Long,
    @Json(name = "billing_unit_sec") val billingUnitSec: Int,
)
