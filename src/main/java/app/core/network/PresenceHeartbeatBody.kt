/*
 * Pairs a presence version with a client time string under snake_case JSON keys.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PresenceHeartbeatBody(
  @Json(name = "presence_version") val presenceVersion: Long,
  @Json(name = "client_time") val clientTime: String
)
