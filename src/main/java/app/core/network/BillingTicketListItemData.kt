package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * 账单工单列表项。
 */
@JsonClass(generateAdapter = false)
data class BillingTicketListItemData(
    @Json(name = "ticket_id")
    val ticketId: Long,
    @Json(name = "issue_type")
    val issueType: String,
    @Json(name = "display_status")
    val displayStatus: String,
    @Json(name = "needs_user_action")
    val needsUserAction: Boolean,
    @Json(name = "requested_prompts")
    val requestedPrompts: List<String>,
    @Json(name = "due_at")
    val dueAt: String?,
    @Json(name = "amount_fen")
    val amountFen: Long?,
    @Json(name = "coin_amount")
    val coinAmount: Long?,
    @Json(name = "media_type")
    val mediaType: String?,
    @Json(name = "connected_seconds")
    val connectedSeconds: Long?,
    @Json(name = "charged_coins")
    val chargedCoins: Long?,
    @Json(name = "created_at")
    val createdAt: String,
    @Json(name = "updated_at")
    val updatedAt: String,
)
