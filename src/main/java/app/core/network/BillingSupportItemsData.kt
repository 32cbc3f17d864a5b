/*
 * One page of billing support items, plus a nullable nextCursor for requesting the following page.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class BillingSupportItemsData(
    @param:Json(name = "items") val items: List<BillingSupportItemData>,
    @param:Json(name = "next_cursor") val nextCursor: Long?,
)
