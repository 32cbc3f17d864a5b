// Backend stand-in: paid calls between the two sides of a conversation. The price comes from the
// wallet pricing; the call connects once both sides have taken their join credential, and the
// caller's wallet is billed for the connected time when either side ends it.
package stubs.backend

import app.core.network.CallPreparationContextData
import app.core.network.CallQuoteData
import app.core.network.CallVideoSnapshotBoundaryData
import app.core.network.CallVideoSnapshotFailureBody
import app.core.network.CallViewData
import app.core.network.ConversationCallHistoryData
import app.core.network.CreateCallQuoteBody
import app.core.network.EndCallBody
import app.core.network.EndCallSignalData
import app.core.network.PendingIncomingCallData
import app.core.network.ResolveCallInvitationBody
import app.core.network.ResolveCallInvitationData
import app.core.network.RtcJoinCredentialData
import app.core.network.StartCallBody
import app.core.network.StartCallData
import java.time.Duration
import java.time.Instant
import java.time.LocalDate

/**
 * Stores quotes and calls in the Backend's shared lists, so a call goes through quote, start,
 * answer, join credential and end. Each call-scoped route finds the call through participantCall,
 * which first lapses a call left ringing past thirty seconds. Status runs ringing, accepted,
 * joining, connected, then one of canceled, ended, no_answer or rejected. Once the status leaves
 * LIVE, end does nothing, so a second hang-up changes nothing. Start remembers each call under a
 * non-empty idempotency key and returns that call on a repeat.
 */
const val PRICE_VERSION = "price-v1"
const val AUDIO_COINS_PER_MINUTE = 60L
const val VIDEO_COINS_PER_MINUTE = 120L
const val BILLING_UNIT_SEC = 10
private const val RING_SECONDS = 30L
private const val QUOTE_SECONDS = 120L

class Quote(val id: Long, val conversation: Conversation, val payer: User, val mediaType: String, val coinsPerMinute: Long, val expiresAt: Instant)

class Call(val id: Long, val conversation: Conversation, val caller: User, val callee: User, val mediaType: String, val coinsPerMinute: Long) {
    var status = "ringing"
    val createdAt: Instant = Instant.now()
    var connectedAt: Instant? = null
    var endedAt: Instant? = null
    var endReason: String? = null
    var connectedSeconds = 0L
    var chargedCoins = 0L
    val joined = mutableSetOf<Long>()
    val snapshots = mutableMapOf<String, ByteArray>()
    val snapshotFailures = mutableListOf<String>()
    val unitCoins get() = coinsPerMinute * BILLING_UNIT_SEC / 60
}

internal fun callHistory(call: Call) = ConversationCallHistoryData(
    call.id, call.caller.id, call.callee.id, call.mediaType, call.status, call.connectedSeconds, call.endReason,
    call.endedAt?.toString(), call.createdAt.toString(),
)

internal fun Backend.callRoutes() {
    route("POST", "api/v1/calls/quotes") { request ->
        val user = request.me()
        val body = body<CreateCallQuoteBody>(request)
        val conversation = conversations.firstOrNull { it.id == body.conversationId && it.male.id == user.id }
            ?: throw ApiError(404, "CONVERSATION_NOT_FOUND", "no such conversation")
        if (conversation.status != "active") throw ApiError(409, "CONVERSATION_ENDED", "会话已结束")
        val mediaType = if (body.callType == "video") "video" else "audio"
        val perMinute = if (mediaType == "video") VIDEO_COINS_PER_MINUTE else AUDIO_COINS_PER_MINUTE
        val quote = Quote(id(), conversation, user, mediaType, perMinute, Instant.now().plusSeconds(QUOTE_SECONDS))
        quotes += quote
        CallQuoteData(quote.id, conversation.id, mediaType, PRICE_VERSION, perMinute, BILLING_UNIT_SEC, perMinute * BILLING_UNIT_SEC / 60, quote.expiresAt.toString(), user.id, user.balance)
    }
    route("POST", "api/v1/calls") { request ->
        val user = request.me()
        val key = request.headers["idempotency-key"].orEmpty()
        startedCalls[key]?.let { return@route StartCallData(it.id, it.status, "real") }
        val quote = quotes.firstOrNull { it.id == body<StartCallBody>(request).quoteId && it.payer.id == user.id }
            ?: throw ApiError(404, "QUOTE_NOT_FOUND", "no such quote")
        if (quote.expiresAt.isBefore(Instant.now())) throw ApiError(409, "QUOTE_EXPIRED", "通话价格已更新，请重新确认")
        // Starting needs the balance to cover only one billing unit: 10 coins for audio, 20 for
        // video.
        if (user.balance < quote.coinsPerMinute * BILLING_UNIT_SEC / 60) throw ApiError(402, "INSUFFICIENT_BALANCE", "余额不足，请先充值")
        if (calls.any { it.status in LIVE && (it.caller.id == user.id || it.callee.id == user.id || it.callee.id == quote.conversation.female.id) }) {
            throw ApiError(409, "CALL_BUSY", "对方正在通话中")
        }
        val call = Call(id(), quote.conversation, user, quote.conversation.female, quote.mediaType, quote.coinsPerMinute)
        calls += call
        quote.conversation.calls += call
        if (key.isNotEmpty()) startedCalls[key] = call
        StartCallData(call.id, call.status, "real")
    }
    route("GET", "api/v1/calls/incoming") { request ->
        val user = request.me()
        PendingIncomingCallData(calls.lastOrNull { it.callee.id == user.id && it.also(::expireRinging).status == "ringing" }?.let { view(it) })
    }
    route("GET", "api/v1/calls/preparation-context") { request ->
        CallPreparationContextData(request.me().id, 1, LocalDate.now().toString())
    }
    route("GET", "api/v1/calls/{callId}") { request -> view(participantCall(request)) }
    route("POST", "api/v1/calls/{callId}/accept-preparation") { request -> respond(request, "accept") }
    route("POST", "api/v1/calls/{callId}/response") { request -> respond(request, body<ResolveCallInvitationBody>(request).response) }
    route("POST", "api/v1/calls/{callId}/notification-preparation") { request ->
        val call = participantCall(request)
        ResolveCallInvitationData(call.id, call.status, call.chargedCoins)
    }
    route("POST", "api/v1/calls/{callId}/notification-preparation/complete") { request ->
        val call = participantCall(request)
        ResolveCallInvitationData(call.id, call.status, call.chargedCoins)
    }
    route("POST", "api/v1/calls/{callId}/join-credential") { request ->
        val user = request.me()
        val call = participantCall(request)
        if (call.status !in setOf("accepted", "joining", "connected")) throw ApiError(409, "CALL_NOT_ACCEPTED", "通话尚未接通")
        call.joined += user.id
        if (call.joined.size == 2 && call.connectedAt == null) {
            call.status = "connected"
            call.connectedAt = Instant.now()
        } else if (call.connectedAt == null) {
            call.status = "joining"
        }
        RtcJoinCredentialData(
            call.id, "real", "call-${call.id}", token(), Instant.now().plusSeconds(3600).toString(),
            1_400_000_000, user.id.toString(), token(),
        )
    }
    route("POST", "api/v1/calls/{callId}/end") { request ->
        val call = participantCall(request)
        body<EndCallBody>(request)
        end(call, if (call.connectedAt == null) "canceled" else "ended", "user_hangup")
        EndCallSignalData(call.id, call.status, call.endedAt?.toString())
    }
    route("POST", "api/v1/calls/{callId}/moderation/video-snapshots") { request ->
        val call = participantCall(request)
        if (call.mediaType != "video" || call.status != "connected") throw ApiError(409, "CALL_NOT_CONNECTED", "video call not connected")
        val snapshotId = String(part(request, "snapshot_id"))
        val jpeg = part(request, "file")
        if (jpeg.size > MAX_SNAPSHOT_BYTES) throw ApiError(413, "SNAPSHOT_TOO_LARGE", "snapshot too large")
        call.snapshots[snapshotId] = jpeg
        CallVideoSnapshotBoundaryData(call.id, snapshotId, "accepted", MAX_SNAPSHOT_BYTES)
    }
    route("POST", "api/v1/calls/{callId}/moderation/video-snapshot-failures") { request ->
        val call = participantCall(request)
        call.snapshotFailures += body<CallVideoSnapshotFailureBody>(request).reason
        view(call)
    }
}

private const val MAX_SNAPSHOT_BYTES = 512 * 1024
private val LIVE = setOf("ringing", "accepted", "joining", "connected")

private fun Backend.participantCall(request: Request): Call {
    val user = request.me()
    val call = calls.firstOrNull { it.id == request.long(3) && (it.caller.id == user.id || it.callee.id == user.id) }
        ?: throw ApiError(404, "CALL_NOT_FOUND", "no such call")
    expireRinging(call)
    return call
}

/** An unanswered call stops ringing after thirty seconds. */
private fun Backend.expireRinging(call: Call) {
    if (call.status == "ringing" && call.createdAt.plusSeconds(RING_SECONDS).isBefore(Instant.now())) end(call, "no_answer", "no_answer")
}

private fun Backend.respond(request: Request, response: String): ResolveCallInvitationData {
    val user = request.me()
    val call = participantCall(request)
    if (call.callee.id != user.id) throw ApiError(403, "CALL_FORBIDDEN", "only the callee answers")
    if (call.status == "ringing") {
        if (response == "accept") call.status = "accepted" else end(call, "rejected", "callee_rejected")
    }
    return ResolveCallInvitationData(call.id, call.status, call.chargedCoins)
}

/** Ends the call; connected time is billed to the caller per started billing unit. */
private fun Backend.end(call: Call, status: String, reason: String) {
    if (call.status !in LIVE) return
    val now = Instant.now()
    call.status = status
    call.endedAt = now
    call.endReason = reason
    call.conversation.updatedAt = now
    val connectedAt = call.connectedAt ?: return
    call.connectedSeconds = Duration.between(connectedAt, now).seconds
    // Rounds connected time up to whole ten-second units and caps the charge at the caller's
    // balance. A 25-second audio call is 3 units of 10 coins, so 30 coins, or less if the balance
    // is lower.
    val units = (call.connectedSeconds + BILLING_UNIT_SEC - 1) / BILLING_UNIT_SEC
    call.chargedCoins = minOf(units * call.unitCoins, call.caller.balance)
    if (call.chargedCoins > 0) debit(call.caller, call.chargedCoins, "call_debit", "call_session", call.id)
}

private fun Backend.view(call: Call) = CallViewData(
    call.id, call.conversation.id, call.caller.id, call.callee.id, call.mediaType, call.status,
    call.connectedAt?.toString(), call.endedAt?.toString(), call.connectedSeconds, call.chargedCoins, call.endReason,
    call.caller.id, call.caller.nickname, call.coinsPerMinute, BILLING_UNIT_SEC, call.unitCoins, call.caller.balance, false,
)
