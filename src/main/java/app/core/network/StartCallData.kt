/*
 * Response data for a started call: its numeric id, plus status and provider mode kept as raw
 * strings.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class StartCallData(
    @Json(name = "call_id") val callId: Long,
    @Json(name = "status") val status: String,
    @Json(name = "provider_mode") val providerMode: String,
)
