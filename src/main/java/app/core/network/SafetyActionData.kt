/*
 * Reply telling whether the safety action request with the given id was accepted.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SafetyActionData(
    @Json(name = "action_request_id") val actionRequestId: String,
    @Json(name = "accepted") val accepted: Boolean,
)
