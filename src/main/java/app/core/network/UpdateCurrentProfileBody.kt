/*
 * Request body for editing the current profile. It sends the profile version, and the avatar is
 * the only field that may be left out.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class UpdateCurrentProfileBody(
    @Json(name = "profile_version") val profileVersion: Long,
    @Json(name = "nickname") val nickname: String,
    @Json(name = "bio") val bio: String,
    @Json(name = "avatar_file_id") val avatarFileId: String? = null,
)
