/*
 * Holds a matching request decoded from JSON, with each snake_case key mapped to a property.
 * Timestamps stay raw strings, and the offer, relationship and conversation fields are nullable.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MatchingRequestData(
  @Json(name = "request_id") val requestId: Long,
  @Json(name = "mode") val mode: String,
  @Json(name = "status") val status: String,
  @Json(name = "expires_at") val expiresAt: String,
  @Json(name = "offer_id") val offerId: Long?,
  @Json(name = "offer_expires_at") val offerExpiresAt: String?,
  @Json(name = "relationship_id") val relationshipId: Long?,
  @Json(name = "conversation_id") val conversationId: Long?
)
