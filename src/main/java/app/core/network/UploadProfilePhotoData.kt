/*
 * Reply to a photo upload, wrapping the stored photo with its storage and moderation modes.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class UploadProfilePhotoData(
    @Json(name = "photo") val photo: ProfilePhotoData,
    @Json(name = "storage_mode") val storageMode: String,
    @Json(name = "moderation_mode") val moderationMode: String,
)
