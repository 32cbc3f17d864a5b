/*
 * One public profile photo: its id and sort position, mapped from JSON by Moshi.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class FemalePublicPhotoData(
    @Json(name = "photo_id")
    val photoId: Long,
    @Json(name = "sort_order")
    val sortOrder: Int,
)
