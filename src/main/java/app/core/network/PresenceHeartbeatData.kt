/*
 * Holds heartbeat results decoded from JSON: the presence status and version, plus the next
 * heartbeat time as an unparsed string.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PresenceHeartbeatData(
  @Json(name = "presence_status") val presenceStatus: String,
  @Json(name = "next_heartbeat_at") val nextHeartbeatAt: String,
  @Json(name = "presence_version") val presenceVersion: Long
)
