/*
 * Carries a login result decoded by Moshi: access and refresh tokens, a numeric user id, a
 * new-user flag and a provider mode string.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class LoginData(
    @param:Json(name = "access_token") val accessToken: String,
    @param:Json(name = "refresh_token") val refreshToken: String,
    @param:Json(name = "user_id") val userId: Long,
    @param:Json(name = "is_new_user") val isNewUser: Boolean,
    @param:Json(name = "provider_mode") val providerMode: String,
)
