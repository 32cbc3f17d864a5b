/*
 * Moshi response data for the current deletion request; the request ID and the cooling-off end may
 * both be null.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CurrentDeletionData(
    @Json(name = "deletion_request_id") val deletionRequestId: Long?,
    @Json(name = "status") val status: String,
    @Json(name = "cooling_off_ends_at") val coolingOffEndsAt: String?,
)
