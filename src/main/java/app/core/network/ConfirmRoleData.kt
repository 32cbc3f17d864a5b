/*
 * Response data for a role confirmation; the lock time stays an unparsed string.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ConfirmRoleData(
  @Json(name = "role") val role: String,
  @Json(name = "role_locked_at") val roleLockedAt: String,
)
