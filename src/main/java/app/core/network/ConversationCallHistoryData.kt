/*
 * Holds one call record of a conversation: caller and callee ids, media type, status and connected
 * seconds; only end reason and end time are nullable, and all times stay raw strings.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ConversationCallHistoryData(
  @Json(name = "call_id") val callId: Long,
  @Json(name = "caller_id") val callerId: Long,
  @Json(name = "callee_id") val calleeId: Long,
  @Json(name = "media_type") val mediaType: String,
  @Json(name = "status") val status: String,
  @Json(name = "connected_seconds") val connectedSeconds: Long,
  @Json(name = "end_reason") val endReason: String?,
  @Json(name = "ended_at") val endedAt: String?,
  @Json(name = "created_at") val createdAt: String,
)
