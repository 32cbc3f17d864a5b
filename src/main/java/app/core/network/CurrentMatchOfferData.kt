/*
 * Moshi response wrapper whose single offer field may be null.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CurrentMatchOfferData(
    @Json(name = "offer") val offer: IncomingMatchOfferData?,
)
