/*
 * Wraps the JSON call field in a nullable CallViewData.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PendingIncomingCallData(
  @Json(name = "call") val call: CallViewData?
)
