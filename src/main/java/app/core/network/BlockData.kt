/*
 * Moshi model of one block record, read from snake_case JSON keys.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * No generated Moshi adapter is requested for this class.
 */
@JsonClass(generateAdapter = false)
data class BlockData(
    @Json(name = "block_id")
    val blockId: Long,
    @Json(name = "blocked_at")
    val blockedAt: String,
    @Json(name = "contact_disabled")
    val contactDisabled: Boolean,
)
