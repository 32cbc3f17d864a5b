/*
 * Request body with one text field, serialized as JSON "content".
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SubmitBillingSupplementBody(
    @Json(name = "content") val content: String,
)
