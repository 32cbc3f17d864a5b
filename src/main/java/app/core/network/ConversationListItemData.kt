/*
 * Carries one conversation entry from a list response, mapping the snake_case JSON keys onto
 * camelCase Kotlin properties.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only lastMessageAt may be null. The statuses and timestamps stay raw strings, so any parsing or
 * checking happens wherever they are read.
 */
@JsonClass(generateAdapter = false)
data class ConversationListItemData(
    @Json(name = "conversation_id") val conversationId: Long,
    @Json(name = "relationship_id") val relationshipId: Long,
    @Json(name = "conversation_status") val conversationStatus: String,
    @Json(name = "relationship_status") val relationshipStatus: String,
    @Json(name = "other_user_id") val otherUserId: Long,
    @Json(name = "other_nickname") val otherNickname: String,
    @Json(name = "other_avatar_url") val otherAvatarUrl: String,
    @Json(name = "unread_count") val unreadCount: Int,
    @Json(name = "last_message_at") val lastMessageAt: String?,
    @Json(name = "updated_at") val updatedAt: String
)
