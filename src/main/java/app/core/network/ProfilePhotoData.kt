/*
 * Describes one photo with its id, sort position, review status and cover flag; only the review
 * reason may be null.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProfilePhotoData(
    @Json(name = "photo_id") val photoId: Long,
    @Json(name = "sort_order") val sortOrder: Int,
    @Json(name = "review_status") val reviewStatus: String,
    @Json(name = "review_reason") val reviewReason: String?,
    @Json(name = "is_cover") val isCover: Boolean,
)
