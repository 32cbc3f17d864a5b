/*
 * Maps a JSON call-end signal with a call id and status, where only the authoritative end time is
 * nullable.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class EndCallSignalData(
    @Json(name = "call_id") val callId: Long,
    @Json(name = "status") val status: String,
    @Json(name = "authoritative_end_at") val authoritativeEndAt: String?,
)
