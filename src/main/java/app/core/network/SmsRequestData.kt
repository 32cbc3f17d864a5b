/*
 * Holds the data of an SMS request reply; Moshi maps its fields from snake_case JSON names through
 * reflection.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SmsRequestData(
    @Json(name = "sms_request_id") val smsRequestId: String,
    @Json(name = "expires_in_sec") val expiresInSec: Long,
    @Json(name = "resend_after_sec") val resendAfterSec: Int,
    @Json(name = "provider_mode") val providerMode: String,
)
