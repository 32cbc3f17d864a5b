/*
 * Maps the JSON request body that carries the reason for ending a conversation.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class EndConversationBody(
    @Json(name = "reason") val reason: String,
)
