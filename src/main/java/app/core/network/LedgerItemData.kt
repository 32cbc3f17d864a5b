/*
 * Holds one wallet ledger entry decoded by Moshi, with each property bound to a snake_case JSON
 * key. Amounts and after-entry balances are Long values, timestamps stay raw strings, and the five
 * call_* fields are nullable and default to null.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * generateAdapter = false turns off Moshi's generated adapter for this class.
 */
@JsonClass(generateAdapter = false)
data class LedgerItemData(
    @param:Json(name = "ledger_id") val ledgerId: Long,
    @param:Json(name = "type") val type: String,
    @param:Json(name = "amount") val amount: Long,
    @param:Json(name = "available_after") val availableAfter: Long,
    @param:Json(name = "reserved_after") val reservedAfter: Long,
    @param:Json(name = "biz_type") val bizType: String,
    @param:Json(name = "biz_id") val bizId: Long,
    @param:Json(name = "created_at") val createdAt: String,
    @param:Json(name = "call_media_type") val callMediaType: String? = null,
    @param:Json(name = "call_connected_seconds") val callConnectedSeconds: Long? = null,
    @param:Json(name = "call_started_at") val callStartedAt: String? = null,
    @param:Json(name = "call_ended_at") val callEndedAt: String? = null,
    @param:Json(name = "call_status") val callStatus: String? = null,
)
