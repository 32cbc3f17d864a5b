/*
 * Response data for an account action confirmation; status and confirmed_at are kept as raw
 * strings, not parsed.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ConfirmAccountActionData(
  @Json(name = "action_request_id") val actionRequestId: String,
  @Json(name = "action_type") val actionType: String,
  @Json(name = "status") val status: String,
  @Json(name = "confirmed_at") val confirmedAt: String,
)
