/*
 * Holds one decoded page of a conversation timeline: the conversation's id and status strings, the
 * relationship status, its items, and a cursor string that may be null.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ConversationTimelineData(
    @Json(name = "conversation_id") val conversationId: Long,
    @Json(name = "conversation_status") val conversationStatus: String,
    @Json(name = "relationship_status") val relationshipStatus: String,
    @Json(name = "items") val items: List<ConversationTimelineItemData>,
    @Json(name = "next_cursor") val nextCursor: String?
)
