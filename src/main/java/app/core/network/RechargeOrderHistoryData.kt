/*
 * Wraps a list of history items with a nextCursor that is nullable, so the JSON may leave it out.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class RechargeOrderHistoryData(
    @Json(name = "orders")
    val orders: List<RechargeOrderHistoryItemData>,
    @Json(name = "next_cursor")
    val nextCursor: Long?
)
