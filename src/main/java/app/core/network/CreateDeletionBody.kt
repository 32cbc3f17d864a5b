/*
 * Request body for a deletion; reason is nullable, so it may be sent as null beside the action
 * request id.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CreateDeletionBody(
    @Json(name = "action_request_id") val actionRequestId: String,
    @Json(name = "reason") val reason: String?
)
