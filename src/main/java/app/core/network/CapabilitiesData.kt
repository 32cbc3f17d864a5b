/*
 * Holds three feature flags that Moshi decodes from snake_case JSON keys into Boolean properties.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CapabilitiesData(
    @Json(name = "match_enabled")
    val matchEnabled: Boolean,
    @Json(name = "chat_enabled")
    val chatEnabled: Boolean,
    @Json(name = "presence_enabled")
    val presenceEnabled: Boolean,
)
