/*
 * Describes a single message record from JSON, with ids, a sequence number, a type, optional text
 * and status fields.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only text and sentAt are nullable. Every other field, clientMessageId included, is declared
 * non-null and is kept as a raw value.
 */
@JsonClass(generateAdapter = false)
data class ConversationMessageData(
    @Json(name = "message_id") val messageId: Long,
    @Json(name = "sequence") val sequence: Long,
    @Json(name = "sender_id") val senderId: Long,
    @Json(name = "client_message_id") val clientMessageId: String,
    @Json(name = "type") val type: String,
    @Json(name = "text") val text: String?,
    @Json(name = "moderation_status") val moderationStatus: String,
    @Json(name = "delivery_status") val deliveryStatus: String,
    @Json(name = "sent_at") val sentAt: String?,
    @Json(name = "created_at") val createdAt: String
)
