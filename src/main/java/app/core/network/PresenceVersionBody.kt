/*
 * Wraps one Long presence version as a JSON object under presence_version.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PresenceVersionBody(
    @Json(name = "presence_version") val presenceVersion: Long,
)
