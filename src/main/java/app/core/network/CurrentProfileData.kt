/*
 * Moshi response data that describes the current user profile and its version number.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only avatarKey is nullable; all other properties are non-null and have no defaults.
 */
@JsonClass(generateAdapter = false)
data class CurrentProfileData(
    @Json(name = "user_id") val userId: Long,
    @Json(name = "role") val role: String,
    @Json(name = "nickname") val nickname: String,
    @Json(name = "birth_year") val birthYear: Int,
    @Json(name = "bio") val bio: String,
    @Json(name = "avatar_type") val avatarType: String,
    @Json(name = "avatar_key") val avatarKey: String?,
    @Json(name = "profile_version") val profileVersion: Long,
)
