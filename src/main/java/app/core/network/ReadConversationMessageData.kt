/*
 * Maps the JSON for one conversation message's read state onto Kotlin properties, keyed by the
 * @Json names.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Because generateAdapter is false, Moshi codegen builds no adapter for this class.
 */
@JsonClass(generateAdapter = false)
data class ReadConversationMessageData(
    @Json(name = "conversation_id")
    val conversationId: Long,
    @Json(name = "message_id")
    val messageId: Long,
    @Json(name = "read_status")
    val readStatus: String,
    @Json(name = "unread_count")
    val unreadCount: Int,
    @Json(name = "read_at")
    val readAt: String
)
