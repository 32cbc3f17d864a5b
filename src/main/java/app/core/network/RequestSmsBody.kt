/*
 * Request body for an SMS request, sent as country code, mobile number and scene.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class RequestSmsBody(
    @Json(name = "country_code") val countryCode: String,
    @Json(name = "mobile") val mobile: String,
    @Json(name = "scene") val scene: String,
)
