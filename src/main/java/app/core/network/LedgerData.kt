/*
 * Wraps a list of LedgerItemData with a nullable next_cursor string, mapped from JSON by Moshi.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class LedgerData(
    @Json(name = "ledger_items")
    val ledgerItems: List<LedgerItemData>,
    @Json(name = "next_cursor")
    val nextCursor: String?,
)
