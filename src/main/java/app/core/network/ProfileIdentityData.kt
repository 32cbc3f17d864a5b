/*
 * Maps a JSON object with preset_id, nickname and avatar_key onto three non-null strings.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProfileIdentityData(
    @Json(name = "preset_id") val presetId: String,
    @Json(name = "nickname") val nickname: String,
    @Json(name = "avatar_key") val avatarKey: String,
)
