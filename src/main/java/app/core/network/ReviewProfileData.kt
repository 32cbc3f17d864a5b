/*
 * Decoded review result: a status, the rejected fields, an optional reason and the moderation
 * mode.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * rejectedFields is a non-null list, while reviewReason may be null.
 */
@JsonClass(generateAdapter = false)
data class ReviewProfileData(
    @Json(name = "review_status") val reviewStatus: String,
    @Json(name = "rejected_fields") val rejectedFields: List<String>,
    @Json(name = "review_reason") val reviewReason: String?,
    @Json(name = "moderation_mode") val moderationMode: String,
)
