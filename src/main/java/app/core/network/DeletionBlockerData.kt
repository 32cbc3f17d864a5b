/*
 * Moshi response data for one deletion blocker, with its type, a count, a message and an action.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DeletionBlockerData(
    @Json(name = "type") val type: String,
    @Json(name = "count") val count: Long,
    @Json(name = "message") val message: String,
    @Json(name = "action") val action: String,
)
