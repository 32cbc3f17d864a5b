/*
 * Bundles one page of a conversation's messages with the conversation and relationship statuses
 * and an optional cursor.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The statuses are plain strings rather than enums, so status values that are not listed anywhere
 * in the code still map.
 */
@JsonClass(generateAdapter = false)
data class ConversationMessagesData(
    @Json(name = "conversation_id") val conversationId: Long,
    @Json(name = "conversation_status") val conversationStatus: String,
    @Json(name = "relationship_status") val relationshipStatus: String,
    @Json(name = "messages") val messages: List<ConversationMessageData>,
    @Json(name = "next_cursor") val nextCursor: String?
)
