/*
 * Carries onboarding progress decoded from JSON. Each status and the next step arrive as plain
 * strings, and only role is nullable.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class OnboardingStatusData(
  @Json(name = "role_status") val roleStatus: String,
  @Json(name = "role") val role: String?,
  @Json(name = "adult_status") val adultStatus: String,
  @Json(name = "profile_status") val profileStatus: String,
  @Json(name = "next_step") val nextStep: String
)
