/*
 * Holds the agreement-check response, mapped from snake_case JSON keys; with generateAdapter
 * false, Moshi's reflective Kotlin adapter decodes it.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AgreementCheckData(
    @Json(name = "agreement_required") val agreementRequired: Boolean,
    @Json(name = "agreement_version") val agreementVersion: String,
    @Json(name = "privacy_version") val privacyVersion: String,
    @Json(name = "provider_mode") val providerMode: String,
)
