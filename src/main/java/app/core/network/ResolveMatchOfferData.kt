/*
 * Holds the server's reply when a match offer is resolved, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only relationshipId and conversationId are nullable; the other four fields are declared
 * non-null.
 */
@JsonClass(generateAdapter = false)
data class ResolveMatchOfferData(
    @Json(name = "offer_id") val offerId: Long,
    @Json(name = "request_id") val requestId: Long,
    @Json(name = "status") val status: String,
    @Json(name = "request_status") val requestStatus: String,
    @Json(name = "relationship_id") val relationshipId: Long?,
    @Json(name = "conversation_id") val conversationId: Long?,
)
