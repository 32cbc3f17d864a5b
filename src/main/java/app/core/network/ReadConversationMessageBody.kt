/*
 * Carries a message id and a read_at timestamp that this class keeps as an unparsed string.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ReadConversationMessageBody(
    @Json(name = "message_id") val messageId: Long,
    @Json(name = "read_at") val readAt: String,
)
