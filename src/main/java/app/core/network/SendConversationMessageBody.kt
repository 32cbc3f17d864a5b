package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The JSON request body for sending one text message to a receiver. The client message id goes
 * under the key client_msg_id.
 */
@JsonClass(generateAdapter = false)
data class SendConversationMessageBody(
    @Json(name = "receiver_id") val receiverId: Long,
    @Json(name = "client_msg_id") val clientMessageId: String,
    @Json(name = "text") val text: String,
)
