/*
 * Describes one timeline entry by its kind string, id and occurrence time string; message and call
 * default to null, so JSON missing either key leaves it empty.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ConversationTimelineItemData(
    @Json(name = "kind") val kind: String,
    @Json(name = "item_id") val itemId: Long,
    @Json(name = "occurred_at") val occurredAt: String,
    @Json(name = "message") val message: ConversationMessageData? = null,
    @Json(name = "call") val call: ConversationCallHistoryData? = null
)
