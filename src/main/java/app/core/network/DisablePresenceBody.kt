/*
 * Maps the JSON request body that carries the reason for disabling presence.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DisablePresenceBody(
    @Json(name = "reason") val reason: String,
)
