/*
 * Pairs a deleted flag with a list of ProfilePhotoData entries read from the photos array.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProfilePhotoDeleteData(
    @Json(name = "deleted") val deleted: Boolean,
    @Json(name = "photos") val photos: List<ProfilePhotoData>,
)
