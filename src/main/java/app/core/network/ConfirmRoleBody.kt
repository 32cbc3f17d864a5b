/*
 * Request body that sends the chosen role together with its confirmation token.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ConfirmRoleBody(
  @Json(name = "selected_role") val selectedRole: String,
  @Json(name = "confirm_token") val confirmToken: String,
)
