/*
 * Maps the JSON result of ending a conversation: the request and conversation ids, the
 * conversation and relationship statuses, the end time and the event delivery status.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field is non-nullable, and the end time and statuses stay raw strings.
 */
@JsonClass(generateAdapter = false)
data class EndConversationData(
    @Json(name = "end_request_id") val endRequestId: String,
    @Json(name = "conversation_id") val conversationId: Long,
    @Json(name = "conversation_status") val conversationStatus: String,
    @Json(name = "relationship_status") val relationshipStatus: String,
    @Json(name = "ended_at") val endedAt: String,
    @Json(name = "event_delivery_status") val eventDeliveryStatus: String,
)
