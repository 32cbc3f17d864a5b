package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The server's reply to a sent message, pairing the client id with the server's message id,
 * sequence number and timestamp. The three statuses stay raw strings. The reply key here is
 * client_message_id, unlike the request's client_msg_id. userMessage and appealEntry may be null.
 */
@JsonClass(generateAdapter = false)
data class SendConversationMessageData(
    @Json(name = "client_message_id") val clientMessageId: String,
    @Json(name = "message_id") val messageId: Long,
    @Json(name = "sequence") val sequence: Long,
    @Json(name = "client_status") val clientStatus: String,
    @Json(name = "delivery_status") val deliveryStatus: String,
    @Json(name = "moderation_status") val moderationStatus: String,
    @Json(name = "server_timestamp") val serverTimestamp: String,
    @Json(name = "user_message") val userMessage: String?,
    @Json(name = "appeal_entry") val appealEntry: String?,
)
