/*
 * Holds a photos array of ProfilePhotoData together with a max_photos integer.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProfilePhotosData(
    @Json(name = "photos") val photos: List<ProfilePhotoData>,
    @Json(name = "max_photos") val maxPhotos: Int,
)
