/*
 * Maps one recharge package: its id, amount_fen, coin amount and displayOrder.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * No sorting happens here; displayOrder is only carried as a plain Int.
 */
@JsonClass(generateAdapter = false)
data class RechargePackageData(
    @Json(name = "package_id")
    val packageId: Long,
    @Json(name = "amount_fen")
    val amountFen: Long,
    @Json(name = "coin_amount")
    val coinAmount: Long,
    @Json(name = "display_order")
    val displayOrder: Int
)
