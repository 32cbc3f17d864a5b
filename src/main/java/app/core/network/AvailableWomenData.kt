/*
 * Models one page of available-women results with its items, next-page cursor and list version.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AvailableWomenData(
    @Json(name = "items") val items: List<AvailableWomanData>,
    @Json(name = "next_cursor") val nextCursor: String?,
    @Json(name = "list_version") val listVersion: String,
)
