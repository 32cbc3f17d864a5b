/*
 * Carries a snapshot failure report as JSON, with a required id and reason.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CallVideoSnapshotFailureBody(
    @Json(name = "failure_id") val failureId: String,
    @Json(name = "reason") val reason: String,
)
