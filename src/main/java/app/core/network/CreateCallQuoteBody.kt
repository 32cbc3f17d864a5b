/*
 * Request body asking for a call quote in one conversation, with the call type as a plain string.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CreateCallQuoteBody(
    @Json(name = "conversation_id") val conversationId: Long,
    @Json(name = "call_type") val callType: String
)
