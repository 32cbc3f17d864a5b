/*
 * Holds the JSON payload for one call: ids, media type, status, connection timing, coins charged,
 * payer pricing and balance, and safety-sampling fields, each bound by its @Json key name.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Parameters up to endReason have no defaults and must be present in the JSON; from payerId on, a
 * missing key falls back to its default (for example a 10-second billing unit and SAFE) only if
 * the adapter honors Kotlin defaults.
 */
@JsonClass(generateAdapter = false)
data class CallViewData(
    @Json(name = "call_id") val callId: Long,
    @Json(name = "conversation_id") val conversationId: Long,
    @Json(name = "caller_id") val callerId: Long,
    @Json(name = "callee_id") val calleeId: Long,
    @Json(name = "media_type") val mediaType: String,
    @Json(name = "status") val status: String,
    @Json(name = "connected_at") val connectedAt: String?,
    @Json(name = "ended_at") val endedAt: String?,
    @Json(name = "connected_seconds") val connectedSeconds: Long,
    @Json(name = "charged_coins") val chargedCoins: Long,
    @Json(name = "end_reason") val endReason: String?,
    @Json(name = "payer_id") val payerId: Long = 0,
    @Json(name = "caller_nickname") val callerNickname: String = "对方",
    @Json(name = "coins_per_minute") val coinsPerMinute: Long = 0,
    @Json(name = "billing_unit_sec") val billingUnitSec: Int = 10,
    @Json(name = "unit_coins") val unitCoins: Long = 0,
    @Json(name = "payer_available_balance") val payerAvailableBalance: Long? = null,
    @Json(name = "payer_confirmation_required") val payerConfirmationRequired: Boolean = false,
    @Json(name = "safety_state") val safetyState: String = "SAFE",
    @Json(name = "sampling_level") val samplingLevel: String = "normal",
    @Json(name = "sampling_elevated_until") val samplingElevatedUntil: String? = null,
    @Json(name = "immediate_snapshot_token") val immediateSnapshotToken: String? = null,
)
