/*
 * Request body for confirming an account action, serialized with snake_case JSON keys.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ConfirmAccountActionBody(
  @Json(name = "action_type") val actionType: String,
  @Json(name = "confirmation_token") val confirmationToken: String,
)
