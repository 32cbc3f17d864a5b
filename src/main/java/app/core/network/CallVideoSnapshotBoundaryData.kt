/*
 * Carries the JSON reply about a call's video snapshot: its id, status and byte limit, plus
 * optional risk, action and sampling details, where safety and sampling state have defaults.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi generates no adapter here, so a reflective adapter must map the fields.
 */
@JsonClass(generateAdapter = false)
data class CallVideoSnapshotBoundaryData(
    @Json(name = "call_id") val callId: Long,
    @Json(name = "snapshot_id") val snapshotId: String,
    @Json(name = "status") val status: String,
    @Json(name = "max_bytes") val maxBytes: Int,
    @Json(name = "risk_level") val riskLevel: String? = null,
    @Json(name = "action") val action: String? = null,
    @Json(name = "safety_state") val safetyState: String = "SAFE",
    @Json(name = "sampling_level") val samplingLevel: String = "normal",
    @Json(name = "sampling_elevated_until") val samplingElevatedUntil: String? = null,
    @Json(name = "immediate_snapshot_token") val immediateSnapshotToken: String? = null,
)
