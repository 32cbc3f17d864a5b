/*
 * Carries a presence status, a heartbeat_due_at time kept as a plain string, and a Long version.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PresenceMutationData(
    @Json(name = "presence_status") val presenceStatus: String,
    @Json(name = "heartbeat_due_at") val heartbeatDueAt: String,
    @Json(name = "presence_version") val presenceVersion: Long,
)
