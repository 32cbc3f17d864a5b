/*
 * Maps the JSON body for ending a call: a reason and a client-side time kept as a string.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class EndCallBody(
    @Json(name = "reason") val reason: String,
    @Json(name = "client_occurred_at") val clientOccurredAt: String,
)
