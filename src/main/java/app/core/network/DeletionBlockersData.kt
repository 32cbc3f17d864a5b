/*
 * Maps a JSON object saying whether deletion can go ahead, the user message, the items blocking it
 * and the actions that would resolve them.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DeletionBlockersData(
    @Json(name = "can_delete") val canDelete: Boolean,
    @Json(name = "user_message") val userMessage: String,
    @Json(name = "blocking_items") val blockingItems: List<DeletionBlockerData>,
    @Json(name = "resolution_actions") val resolutionActions: List<String>,
)
