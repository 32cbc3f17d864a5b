/*
 * Request body that Moshi serializes with a failure reason and a provider status under snake_case
 * keys.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CloseRechargeOrderBody(
    @Json(name = "failure_reason")
    val failureReason: String,
    @Json(name = "provider_status")
    val providerStatus: String,
)
