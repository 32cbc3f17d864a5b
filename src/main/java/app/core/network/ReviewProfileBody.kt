/*
 * Request body that submits a profile for review, tagged with the profile version it refers to.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * textFields is sent as a single string, not as a structured object.
 */
@JsonClass(generateAdapter = false)
data class ReviewProfileBody(
    @Json(name = "profile_version") val profileVersion: Long,
    @Json(name = "text_fields") val textFields: String,
    @Json(name = "avatar_file_id") val avatarFileId: String,
)
