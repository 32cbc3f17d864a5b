/*
 * Request body carrying a single response string for a call invitation.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ResolveCallInvitationBody(
    @Json(name = "response") val response: String,
)
