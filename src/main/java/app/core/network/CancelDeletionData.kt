/*
 * Response payload with the deletion request id, its status and cancellation time, all non-null.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CancelDeletionData(
    @Json(name = "deletion_request_id") val deletionRequestId: Long,
    @Json(name = "status") val status: String,
    @Json(name = "canceled_at") val canceledAt: String
)
