/*
 * Wraps only a photos array, each element read as ProfilePhotoData.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProfilePhotoMutationData(
    @Json(name = "photos") val photos: List<ProfilePhotoData>,
)
