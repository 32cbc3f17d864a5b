/*
 * Maps the JSON result of disabling presence: the status, whether removal from the candidate pool
 * happened, and a version number.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DisablePresenceData(
    @Json(name = "presence_status") val presenceStatus: String,
    @Json(name = "removed_from_candidate_pool") val removedFromCandidatePool: Boolean,
    @Json(name = "presence_version") val presenceVersion: Long,
)
