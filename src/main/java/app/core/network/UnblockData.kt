/*
 * Unblock response; the timestamp and contact policy arrive as plain strings and are not parsed.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class UnblockData(
    @Json(name = "unblocked_at") val unblockedAt: String,
    @Json(name = "contact_policy") val contactPolicy: String,
)
