/*
 * Models the server's reply to a report: its id and status string.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ReportData(
    @Json(name = "report_id") val reportId: Long,
    @Json(name = "report_status") val reportStatus: String,
)
