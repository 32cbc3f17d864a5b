/*
 * Carries what is needed to join a call's provider room, read by Moshi from the snake_case keys
 * named in each @Json annotation.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The expiry stays an unparsed string, and the last three fields may be null.
 */
@JsonClass(generateAdapter = false)
data class RtcJoinCredentialData(
    @Json(name = "call_id") val callId: Long,
    @Json(name = "mode") val mode: String,
    @Json(name = "provider_room_id") val providerRoomId: String,
    @Json(name = "credential") val credential: String,
    @Json(name = "expires_at") val expiresAt: String,
    @Json(name = "sdk_app_id") val sdkAppId: Int? = null,
    @Json(name = "user_id") val userId: String? = null,
    @Json(name = "user_sig") val userSig: String? = null,
)
