/*
 * Describes presence state decoded from JSON: status strings plus a numeric presence version. The
 * active conversation and restriction fields are nullable.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PresenceData(
  @Json(name = "presence_status") val presenceStatus: String,
  @Json(name = "active_conversation_id") val activeConversationId: Long?,
  @Json(name = "restriction_status") val restrictionStatus: String?,
  @Json(name = "presence_version") val presenceVersion: Long
)
