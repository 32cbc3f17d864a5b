/*
 * Reply to a profile update: saved flag, new profile version, refused field names and moderation
 * mode.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi codegen makes no adapter for this class.
 */
@JsonClass(generateAdapter = false)
data class UpdateCurrentProfileData(
    @Json(name = "saved") val saved: Boolean,
    @Json(name = "profile_version") val profileVersion: Long,
    @Json(name = "rejected_fields") val rejectedFields: List<String>,
    @Json(name = "moderation_mode") val moderationMode: String,
)
