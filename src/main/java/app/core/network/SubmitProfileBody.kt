/*
 * Request body for submitting a profile, in which only the birth year is required.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every other field defaults to null, so callers may leave it out; by default, Moshi drops null
 * fields when writing JSON.
 */
@JsonClass(generateAdapter = false)
data class SubmitProfileBody(
    @Json(name = "birth_year") val birthYear: Int,
    @Json(name = "preset_id") val presetId: String? = null,
    @Json(name = "nickname") val nickname: String? = null,
    @Json(name = "city_code") val cityCode: String? = null,
    @Json(name = "bio") val bio: String? = null,
    @Json(name = "avatar_file_id") val avatarFileId: String? = null,
)
