/*
 * Models the receipt for a credited recharge: channel, amount in fen and coin amount, plus a trade
 * number suffix, ledger entry id and credit time that may be null.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class RechargeReceiptData(
    @Json(name = "channel") val channel: String,
    @Json(name = "provider_trade_no_suffix") val providerTradeNoSuffix: String?,
    @Json(name = "amount_fen") val amountFen: Long,
    @Json(name = "coin_amount") val coinAmount: Long,
    @Json(name = "ledger_entry_id") val ledgerEntryId: Long?,
    @Json(name = "credited_at") val creditedAt: String?,
)
