/*
 * Wraps a payment payload kept as an untyped JSON map, with its expiry left as a string.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PaymentPayloadData(
  @Json(name = "payment_payload") val paymentPayload: Map<String, Any?>,
  @Json(name = "payment_expires_at") val paymentExpiresAt: String
)
