/*
 * Carries the public fields of a female profile, including her photos as FemalePublicPhotoData
 * entries, mapped from snake_case JSON keys.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * sourceType falls back to registered_user and materialBatch to null when absent; photos keeps the
 * JSON order and is not sorted by sortOrder here.
 */
@JsonClass(generateAdapter = false)
data class FemalePublicProfileData(
    @Json(name = "user_id")
    val userId: Long,
    @Json(name = "nickname")
    val nickname: String,
    @Json(name = "birth_year")
    val birthYear: Int,
    @Json(name = "city_code")
    val cityCode: String,
    @Json(name = "bio")
    val bio: String,
    @Json(name = "photos")
    val photos: List<FemalePublicPhotoData>,
    @Json(name = "source_type")
    val sourceType: String = "registered_user",
    @Json(name = "material_batch")
    val materialBatch: String? = null,
)
