/*
 * Maps the JSON result of enabling presence: a version number and the requested status as a
 * string.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class EnablePresenceData(
    @Json(name = "presence_version") val presenceVersion: Long,
    @Json(name = "requested_status") val requestedStatus: String,
)
