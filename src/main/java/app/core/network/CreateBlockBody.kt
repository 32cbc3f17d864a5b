/*
 * Request body naming the user to block, sent with an action request id string.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CreateBlockBody(
    @Json(name = "target_user_id") val targetUserId: Long,
    @Json(name = "action_request_id") val actionRequestId: String
)
