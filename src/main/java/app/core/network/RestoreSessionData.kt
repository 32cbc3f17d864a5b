/*
 * Decoded reply to a session restore, carrying an access token, the user id and several status
 * strings.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only role is nullable; all the other fields are declared non-null.
 */
@JsonClass(generateAdapter = false)
data class RestoreSessionData(
    @Json(name = "auth_status") val authStatus: String,
    @Json(name = "access_token") val accessToken: String,
    @Json(name = "user_id") val userId: Long,
    @Json(name = "role") val role: String?,
    @Json(name = "profile_status") val profileStatus: String,
)
