/*
 * Models one parsed page of conversations: item records plus an optional cursor string.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter = false, Moshi codegen builds no adapter for this class, so the Moshi
 * instance must supply one some other way.
 */
@JsonClass(generateAdapter = false)
data class ConversationListData(
    @Json(name = "items") val items: List<ConversationListItemData>,
    @Json(name = "next_cursor") val nextCursor: String?
)
