/*
 * Request body for verifying an SMS code for a mobile number, with adult confirmation and optional
 * attribution and referral fields.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Both optional fields default to null, and Moshi omits null values by default when writing JSON.
 */
@JsonClass(generateAdapter = false)
data class VerifySmsBody(
    @Json(name = "sms_request_id") val smsRequestId: String,
    @Json(name = "mobile") val mobile: String,
    @Json(name = "sms_code") val smsCode: String,
    @Json(name = "adult_confirmed") val adultConfirmed: Boolean,
    @Json(name = "attribution_handoff_token") val attributionHandoffToken: String? = null,
    @Json(name = "referral_code") val referralCode: String? = null,
)
