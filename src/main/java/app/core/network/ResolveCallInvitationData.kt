/*
 * Models a resolved call invitation: the call id, its status and coins charged.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ResolveCallInvitationData(
    @Json(name = "call_id") val callId: Long,
    @Json(name = "status") val status: String,
    @Json(name = "charged_coins") val chargedCoins: Long,
)
