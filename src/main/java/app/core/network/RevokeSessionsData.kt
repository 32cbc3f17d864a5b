/*
 * Decoded result of revoking sessions: the scope applied, how many sessions were revoked, and
 * when.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * revokedAt stays a raw string, so no date parsing happens here.
 */
@JsonClass(generateAdapter = false)
data class RevokeSessionsData(
    @Json(name = "scope") val scope: String,
    @Json(name = "revoked_count") val revokedCount: Int,
    @Json(name = "revoked_at") val revokedAt: String,
)
