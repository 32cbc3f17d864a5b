/*
 * Response data for a submitted profile: its id and version, with the review status and storage
 * mode left as unparsed strings.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SubmitProfileData(
    @Json(name = "profile_id") val profileId: Long,
    @Json(name = "profile_version") val profileVersion: Long,
    @Json(name = "review_status") val reviewStatus: String,
    @Json(name = "storage_mode") val storageMode: String,
)
