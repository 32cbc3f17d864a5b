/*
 * Account deletion response mapped from snake_case JSON. The deletion request id is a Long, while
 * the action request id and cooling-off end time stay strings.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AccountDeletionData(
    @Json(name = "deletion_request_id")
    val deletionRequestId: Long,
    @Json(name = "action_request_id")
    val actionRequestId: String,
    @Json(name = "status")
    val status: String,
    @Json(name = "cooling_off_ends_at")
    val coolingOffEndsAt: String,
)
