/*
 * Moshi request body that names only the channel for a payment payload.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CreatePaymentPayloadBody(
    @Json(name = "channel") val channel: String,
)
