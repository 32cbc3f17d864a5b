/*
 * Describes an incoming match offer tied to a request, with its mode, expiry and the male user's
 * identity.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * No field has a default; the nickname and avatar may be null, and expiresAt stays unparsed.
 */
@JsonClass(generateAdapter = false)
data class IncomingMatchOfferData(
    @Json(name = "offer_id")
    val offerId: Long,
    @Json(name = "request_id")
    val requestId: Long,
    @Json(name = "mode")
    val mode: String,
    @Json(name = "expires_at")
    val expiresAt: String,
    @Json(name = "male_user_id")
    val maleUserId: Long,
    @Json(name = "male_nickname")
    val maleNickname: String?,
    @Json(name = "male_avatar_url")
    val maleAvatarUrl: String?,
)
