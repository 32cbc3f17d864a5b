/*
 * Request body for accepting agreements. Moshi maps each property to a snake_case JSON key without
 * a generated adapter.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AcceptAgreementsBody(
    @Json(name = "agreement_version")
    val agreementVersion: String,
    @Json(name = "privacy_version")
    val privacyVersion: String,
    @Json(name = "accepted_at")
    val acceptedAt: String,
)
