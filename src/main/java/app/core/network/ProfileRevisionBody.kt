/*
 * Serializes a rejected_fields string list and a non-null review_reason string as one JSON object.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProfileRevisionBody(
    @Json(name = "rejected_fields") val rejectedFields: List<String>,
    @Json(name = "review_reason") val reviewReason: String,
)
