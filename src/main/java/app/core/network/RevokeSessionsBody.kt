/*
 * Request body that names, as a free-form string, the scope of sessions to revoke.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class RevokeSessionsBody(
    @Json(name = "scope") val scope: String,
)
