/*
 * Request body for a safety action on a user. The conversation id may be null but has no default,
 * so callers must pass it.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SubmitSafetyActionBody(
    @Json(name = "target_user_id") val targetUserId: Long,
    @Json(name = "conversation_id") val conversationId: Long?,
    @Json(name = "action_type") val actionType: String,
    @Json(name = "reason_code") val reasonCode: String,
)
