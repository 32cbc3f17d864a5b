/*
 * Request body for a direct match, carrying a female id and a list version string.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CreateDirectMatchBody(
    @Json(name = "female_id") val femaleId: Long,
    @Json(name = "list_version") val listVersion: String
)
