/*
 * Result of accepting agreements, mapped from snake_case JSON into a numeric acceptance id and an
 * accepted flag.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AgreementAcceptanceData(
    @Json(name = "acceptance_id")
    val acceptanceId: Long,
    @Json(name = "accepted")
    val accepted: Boolean,
)
