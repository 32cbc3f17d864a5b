// Backend stand-in: profile updates, safety actions with reports and blocks, billing support
// tickets, and the account's sessions and deletion.
package stubs.backend

import app.core.network.AccountDeletionData
import app.core.network.BillingEvidenceData
import app.core.network.BillingSupplementData
import app.core.network.BillingSupportItemData
import app.core.network.BillingSupportItemsData
import app.core.network.BillingTicketData
import app.core.network.BillingTicketListItemData
import app.core.network.BillingTicketsData
import app.core.network.BlockData
import app.core.network.BlockedUserData
import app.core.network.BlockedUsersData
import app.core.network.CancelDeletionBody
import app.core.network.CancelDeletionData
import app.core.network.ConfirmAccountActionBody
import app.core.network.ConfirmAccountActionData
import app.core.network.CreateBillingTicketBody
import app.core.network.CreateBillingTicketData
import app.core.network.CreateBlockBody
import app.core.network.CreateDeletionBody
import app.core.network.CreateReportBody
import app.core.network.CurrentDeletionData
import app.core.network.DeletionBlockerData
import app.core.network.DeletionBlockersData
import app.core.network.ReportData
import app.core.network.RevokeSessionsBody
import app.core.network.RevokeSessionsData
import app.core.network.SafetyActionData
import app.core.network.SubmitBillingSupplementBody
import app.core.network.SubmitSafetyActionBody
import app.core.network.UnblockBody
import app.core.network.UnblockData
import app.core.network.UpdateCurrentProfileBody
import app.core.network.UpdateCurrentProfileData
import java.time.Instant

/**
 * Keeps safety actions, reports, blocks, tickets, account actions and deletions in the Backend's
 * shared lists. Reports and blocks take two steps: a SafetyAction is recorded first, and the later
 * call must cite its id with the same type and target, or it gets 409. Profile edits carry
 * profileVersion, and a mismatch gives 409. Text holding a refused word returns accepted false,
 * with nothing changed and no version bump. Billing tickets must point at the user's own recharge
 * order or call, and a supplement moves the ticket to in_review.
 */
class SafetyAction(val id: String, val user: User, val target: User, val type: String, val reason: String)
class Block(val id: Long, val user: User, val target: User, val at: Instant = Instant.now())
class Report(val id: Long, val action: SafetyAction, val messageIds: List<Long>, val callSessionId: Long?, val description: String)
class Ticket(val id: Long, val user: User, val issueType: String, val orderId: Long?, val callId: Long?, val description: String) {
    var status = "open"
    val createdAt: Instant = Instant.now()
    var updatedAt: Instant = createdAt
    val supplements = mutableListOf<String>()
}
class Deletion(val id: Long, val user: User, val actionRequestId: String, val reason: String?) {
    var status = "cooling_off"
    val coolingOffEndsAt: Instant = Instant.now().plusSeconds(7 * 24 * 3600)
}

internal fun Backend.safetyRoutes() {
    route("PUT", "api/v1/profile/me") { request ->
        val user = request.me()
        val body = body<UpdateCurrentProfileBody>(request)
        if (body.profileVersion != user.profileVersion) throw ApiError(409, "PROFILE_VERSION_CONFLICT", "资料已在别处更新，请刷新后再改")
        val nickname = body.nickname.trim()
        if (nickname.isEmpty() || nickname.length > 40) throw ApiError(400, "INVALID_NICKNAME", "昵称需为 1-40 个字符")
        if (body.bio.length > 60) throw ApiError(400, "INVALID_BIO", "个人简介最多60个字符")
        body.avatarFileId?.let { if (it !in files || !it.startsWith("avatar-${user.id}-")) throw ApiError(400, "INVALID_REQUEST", "unknown avatar file") }
        val refused = listOf("nickname" to nickname, "bio" to body.bio).filter { (_, text) -> refusedProfileWords.any { it in text } }.map { it.first }
        if (refused.isNotEmpty()) return@route UpdateCurrentProfileData(false, user.profileVersion, refused, "auto")
        user.nickname = nickname
        user.bio = body.bio
        body.avatarFileId?.let { user.avatarFileId = it }
        user.profileVersion++
        UpdateCurrentProfileData(true, user.profileVersion, emptyList(), "auto")
    }

    route("POST", "api/v1/safety/actions") { request ->
        val user = request.me()
        val body = body<SubmitSafetyActionBody>(request)
        val target = users.firstOrNull { it.id == body.targetUserId && it.id != user.id } ?: throw ApiError(404, "TARGET_NOT_FOUND", "no such user")
        if (body.actionType !in setOf("report", "block")) throw ApiError(400, "INVALID_ACTION", "unknown action")
        val action = SafetyAction("action-${id()}", user, target, body.actionType, body.reasonCode)
        safetyActions += action
        SafetyActionData(action.id, true)
    }
    route("POST", "api/v1/safety/reports") { request ->
        val user = request.me()
        val body = body<CreateReportBody>(request)
        val action = safetyActions.firstOrNull { it.id == body.actionRequestId && it.user.id == user.id && it.type == "report" && it.target.id == body.targetUserId }
            ?: throw ApiError(409, "SAFETY_ACTION_REQUIRED", "report without its safety action")
        val conversation = conversations.firstOrNull { it.id == body.conversationId }
        val theirs = conversation?.messages?.filter { it.sender.id == body.targetUserId }?.map { it.id }.orEmpty()
        if (!theirs.containsAll(body.evidenceMessageIds)) throw ApiError(400, "INVALID_EVIDENCE", "只能举报对方的消息")
        val report = Report(id(), action, body.evidenceMessageIds, body.callSessionId, body.description)
        reports += report
        ReportData(report.id, "received")
    }
    route("POST", "api/v1/safety/blocks") { request ->
        val user = request.me()
        val body = body<CreateBlockBody>(request)
        val action = safetyActions.firstOrNull { it.id == body.actionRequestId && it.user.id == user.id && it.type == "block" && it.target.id == body.targetUserId }
            ?: throw ApiError(409, "SAFETY_ACTION_REQUIRED", "block without its safety action")
        // Blocking the same target twice returns the first Block. Either way, every active
        // conversation between the pair is ended.
        val block = blocks.firstOrNull { it.user.id == user.id && it.target.id == action.target.id } ?: Block(id(), user, action.target).also { blocks += it }
        // Blocking ends their conversation.
        conversations.filter { it.status == "active" && setOf(it.male.id, it.female.id) == setOf(user.id, action.target.id) }.forEach { it.status = "ended" }
        BlockData(block.id, block.at.toString(), true)
    }
    route("GET", "api/v1/safety/blocks") { request ->
        val user = request.me()
        val mine = blocks.filter { it.user.id == user.id }.sortedByDescending { it.id }
        val below = request.query["cursor"]?.toLongOrNull()
        val size = request.query["page_size"]?.toIntOrNull() ?: 50
        val rest = if (below == null) mine else mine.filter { it.id < below }
        val page = rest.take(size)
        // Pages run from the newest id down. The next cursor is the last id shown, given only
        // while more remain: 120 blocks at the default 50 give a cursor after 50 and after 100,
        // and none after the last 20.
        BlockedUsersData(page.map { BlockedUserData(it.target.id, it.target.nickname, it.at.toString()) }, page.lastOrNull()?.takeIf { rest.size > size }?.id)
    }
    route("DELETE", "api/v1/safety/blocks/{targetUserId}") { request ->
        val user = request.me()
        if (body<UnblockBody>(request).confirmationToken.isBlank()) throw ApiError(400, "CONFIRMATION_REQUIRED", "confirmation required")
        val block = blocks.firstOrNull { it.user.id == user.id && it.target.id == request.long(4) } ?: throw ApiError(404, "BLOCK_NOT_FOUND", "not blocked")
        blocks -= block
        UnblockData(Instant.now().toString(), "new_match_required")
    }

    route("GET", "api/v1/support/billing-items") { request ->
        val user = request.me()
        val items = when (request.query["issue_type"]) {
            "recharge_dispute" -> rechargeOrders.filter { it.user.id == user.id }.sortedByDescending { it.id }.map { order ->
                supportItem(user, "recharge_dispute", order.id, order.status, order.pack.amountFen, order.pack.coinAmount, null, null, null, order.createdAt)
            }
            "call_billing_dispute" -> calls.filter { it.caller.id == user.id && it.endedAt != null }.sortedByDescending { it.id }.map { call ->
                supportItem(user, "call_billing_dispute", call.id, call.status, null, null, call.mediaType, call.connectedSeconds, call.chargedCoins, call.endedAt!!)
            }
            else -> throw ApiError(400, "INVALID_ISSUE_TYPE", "unknown issue type")
        }
        BillingSupportItemsData(items, null)
    }
    route("POST", "api/v1/support/billing-tickets") { request ->
        val user = request.me()
        val body = body<CreateBillingTicketBody>(request)
        if (body.description.isBlank()) throw ApiError(400, "DESCRIPTION_REQUIRED", "请描述遇到的问题")
        val owned = when (body.issueType) {
            "recharge_dispute" -> rechargeOrders.any { it.id == body.orderId && it.user.id == user.id }
            "call_billing_dispute" -> calls.any { it.id == body.callSessionId && it.caller.id == user.id }
            else -> false
        }
        if (!owned) throw ApiError(400, "INVALID_REFERENCE", "记录不存在")
        val ticket = Ticket(id(), user, body.issueType, body.orderId, body.callSessionId, body.description)
        tickets += ticket
        CreateBillingTicketData(ticket.id, ticket.status, listOf("payment_screenshot"))
    }
    route("GET", "api/v1/support/billing-tickets") { request ->
        val user = request.me()
        BillingTicketsData(tickets.filter { it.user.id == user.id }.sortedByDescending { it.id }.map(::ticketItem), null)
    }
    route("GET", "api/v1/support/billing-tickets/{ticketId}") { request ->
        val ticket = ownTicket(request)
        BillingTicketData(ticket.id, ticket.issueType, ticket.orderId, ticket.callId, ticket.status, null, ticket.createdAt.toString(), ticket.updatedAt.toString())
    }
    route("GET", "api/v1/support/billing-tickets/{ticketId}/evidence") { request ->
        val ticket = ownTicket(request)
        val order = rechargeOrders.firstOrNull { it.id == ticket.orderId }
        val call = calls.firstOrNull { it.id == ticket.callId }
        BillingEvidenceData(
            ticket.id,
            listOfNotNull(order?.let { mapOf("status" to it.status, "at" to it.createdAt.toString()) }),
            emptyList(),
            listOfNotNull(call?.let { mapOf("status" to it.status, "connected_seconds" to it.connectedSeconds, "charged_coins" to it.chargedCoins) }),
            emptyList(),
            ledger.filter { it.bizId == ticket.orderId || it.bizId == ticket.callId }.map { mapOf("type" to it.type, "amount" to it.amount) },
            emptyList(),
        )
    }
    route("POST", "api/v1/support/billing-tickets/{ticketId}/supplements") { request ->
        val ticket = ownTicket(request)
        val content = body<SubmitBillingSupplementBody>(request).content.trim()
        if (content.isEmpty()) throw ApiError(400, "DESCRIPTION_REQUIRED", "请填写补充说明")
        ticket.supplements += content
        ticket.status = "in_review"
        ticket.updatedAt = Instant.now()
        BillingSupplementData(id(), ticket.id, "处理中", ticket.updatedAt.toString())
    }

    route("POST", "api/v1/account/actions/confirm") { request ->
        val user = request.me()
        val body = body<ConfirmAccountActionBody>(request)
        val session = refreshTokens[body.confirmationToken]
        if (session == null || session.user.id != user.id || session.revoked) throw ApiError(403, "CONFIRMATION_INVALID", "请重新登录后再试")
        val actionId = "account-${id()}"
        // The confirmation token must be a refresh token of the user's own live session. The
        // action id it yields is consumed by the deletion request through remove, so it serves
        // only once.
        accountActions[actionId] = user
        ConfirmAccountActionData(actionId, body.actionType, "confirmed", Instant.now().toString())
    }
    route("POST", "api/v1/account/sessions/revoke") { request ->
        val user = request.me()
        val scope = body<RevokeSessionsBody>(request).scope
        val current = accessTokens[request.headers["authorization"]?.removePrefix("Bearer ")?.trim()]
        // For current_device, only the session whose access token made this call is picked; any
        // other scope picks all the other sessions. Both token maps hold the same Session, so
        // revoking it also makes its access token fail with SESSION_REVOKED.
        val revoked = refreshTokens.values.filter { it.user.id == user.id && !it.revoked && (it === current) == (scope == "current_device") }
        revoked.forEach { it.revoked = true }
        // Presence lives only as long as a session can keep it up.
        if (refreshTokens.values.none { it.user.id == user.id && !it.revoked } && user.presence.status != "offline") goOffline(user)
        RevokeSessionsData(scope, revoked.size, Instant.now().toString())
    }
    route("GET", "api/v1/account/deletion/blockers") { request ->
        val user = request.me()
        val blockers = listOfNotNull(
            DeletionBlockerData("wallet_balance", user.balance, "钱包中还有 ${user.balance} 金币", "use_or_forfeit_balance").takeIf { user.balance > 0 },
            tickets.count { it.user.id == user.id && it.status != "closed" }.takeIf { it > 0 }
                ?.let { DeletionBlockerData("open_ticket", it.toLong(), "还有处理中的客服工单", "wait_for_tickets") },
        )
        DeletionBlockersData(blockers.isEmpty(), if (blockers.isEmpty()) "可以申请注销账号" else "注销前需要先处理以下事项", blockers, blockers.map { it.action })
    }
    route("POST", "api/v1/account/deletion-requests") { request ->
        val user = request.me()
        val body = body<CreateDeletionBody>(request)
        if (accountActions.remove(body.actionRequestId)?.id != user.id) throw ApiError(403, "CONFIRMATION_INVALID", "请重新确认")
        // A second request during cooling off returns the pending deletion.
        val deletion = deletions.lastOrNull { it.user.id == user.id && it.status == "cooling_off" } ?: Deletion(id(), user, body.actionRequestId, body.reason).also { deletions += it }
        AccountDeletionData(deletion.id, deletion.actionRequestId, deletion.status, deletion.coolingOffEndsAt.toString())
    }
    route("GET", "api/v1/account/deletion-requests/current") { request ->
        val user = request.me()
        val deletion = deletions.lastOrNull { it.user.id == user.id && it.status == "cooling_off" }
        CurrentDeletionData(deletion?.id, deletion?.status ?: "none", deletion?.coolingOffEndsAt?.toString())
    }
    route("POST", "api/v1/account/deletion-requests/{deletionRequestId}/cancel") { request ->
        val user = request.me()
        val session = refreshTokens[body<CancelDeletionBody>(request).confirmationToken]
        if (session == null || session.user.id != user.id) throw ApiError(403, "CONFIRMATION_INVALID", "请重新登录后再试")
        val deletion = deletions.firstOrNull { it.id == request.long(4) && it.user.id == user.id } ?: throw ApiError(404, "NOT_FOUND", "no such request")
        deletion.status = "canceled"
        CancelDeletionData(deletion.id, deletion.status, Instant.now().toString())
    }
}

private fun Backend.supportItem(
    user: User, issueType: String, referenceId: Long, status: String, amountFen: Long?, coins: Long?,
    mediaType: String?, connectedSeconds: Long?, chargedCoins: Long?, at: Instant,
): BillingSupportItemData {
    val open = tickets.lastOrNull { it.user.id == user.id && it.status != "closed" && (it.orderId == referenceId || it.callId == referenceId) }
    return BillingSupportItemData(
        referenceId, issueType, status, amountFen, coins, mediaType, connectedSeconds, chargedCoins, at.toString(),
        open?.id, open?.status, open?.status == "open", if (open?.status == "open") listOf("payment_screenshot") else emptyList(), null,
    )
}

private fun ticketItem(t: Ticket) = BillingTicketListItemData(
    t.id, t.issueType, t.status, t.status == "open", if (t.status == "open") listOf("payment_screenshot") else emptyList(), null,
    null, null, null, null, null, t.createdAt.toString(), t.updatedAt.toString(),
)

private fun Backend.ownTicket(request: Request): Ticket {
    val user = request.me()
    return tickets.firstOrNull { it.id == request.long(4) && it.user.id == user.id } ?: throw ApiError(404, "TICKET_NOT_FOUND", "no such ticket")
}
