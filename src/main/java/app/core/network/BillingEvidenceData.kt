/*
 * Carries billing evidence for one ticket as six timelines, each a list of JSON objects keyed by
 * field name.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Timeline entries stay as Map<String, Any?>, so callers must look up and cast each field
 * themselves.
 */
@JsonClass(generateAdapter = false)
data class BillingEvidenceData(
    @Json(name = "ticket_id") val ticketId: Long,
    @Json(name = "order_timeline") val orderTimeline: List<Map<String, Any?>>,
    @Json(name = "callback_timeline") val callbackTimeline: List<Map<String, Any?>>,
    @Json(name = "call_timeline") val callTimeline: List<Map<String, Any?>>,
    @Json(name = "call_event_timeline") val callEventTimeline: List<Map<String, Any?>>,
    @Json(name = "ledger_timeline") val ledgerTimeline: List<Map<String, Any?>>,
    @Json(name = "reconciliation_timeline") val reconciliationTimeline: List<Map<String, Any?>>,
)
