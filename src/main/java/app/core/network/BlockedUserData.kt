/*
 * Moshi model of one entry in the blocked-users list, identified by target_user_id and nickname.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class BlockedUserData(
    @Json(name = "target_user_id")
    val targetUserId: Long,
    @Json(name = "nickname")
    val nickname: String,
    @Json(name = "blocked_at")
    val blockedAt: String,
)
