package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * 账单工单列表 payload。
 */
@JsonClass(generateAdapter = false)
data class BillingTicketsData(
    @Json(name = "items")
    val items: List<BillingTicketListItemData>,
    @Json(name = "next_cursor")
    val nextCursor: Long?,
)
