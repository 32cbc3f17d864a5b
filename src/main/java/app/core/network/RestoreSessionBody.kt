/*
 * Request body that sends a stored token to restore a session.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The refreshToken property is written under the JSON key local_token, not under its own name.
 */
@JsonClass(generateAdapter = false)
data class RestoreSessionBody(
    @Json(name = "local_token") val refreshToken: String,
)
