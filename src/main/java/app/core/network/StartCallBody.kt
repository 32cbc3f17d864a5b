/*
 * Request body with a single quote id, written as JSON key quote_id.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class StartCallBody(
    @Json(name = "quote_id") val quoteId: Long,
)
