/*
 * Maps the JSON config payload: agreement versions keyed by string, a config version and an
 * unchanged flag.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AppConfigData(
    @Json(name = "agreement_versions") val agreementVersions: Map<String, String> = emptyMap(),
    @Json(name = "config_version") val configVersion: String,
    val unchanged: Boolean,
)
