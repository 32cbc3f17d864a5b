/*
 * Moshi model of one page of blocked users, plus a nullable next_cursor value.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class BlockedUsersData(
    @Json(name = "items")
    val items: List<BlockedUserData>,
    @Json(name = "next_cursor")
    val nextCursor: Long?,
)
