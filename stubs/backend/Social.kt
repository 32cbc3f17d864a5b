// Backend stand-in: display photos, wallet summary, presence, the women directory, random and
// direct matching with offers to women, and conversations with their messages. The woman's side
// of a match is another signed-in user calling the same API.
package stubs.backend

import app.core.network.AvailableWomanData
import app.core.network.AvailableWomenData
import app.core.network.ConversationCallHistoryData
import app.core.network.ConversationListData
import app.core.network.ConversationListItemData
import app.core.network.ConversationMessageData
import app.core.network.ConversationMessagesData
import app.core.network.ConversationTimelineData
import app.core.network.ConversationTimelineItemData
import app.core.network.CreateDirectMatchBody
import app.core.network.CurrentMatchOfferData
import app.core.network.DisablePresenceBody
import app.core.network.DisablePresenceData
import app.core.network.EnablePresenceData
import app.core.network.EndConversationBody
import app.core.network.EndConversationData
import app.core.network.FemaleProfileData
import app.core.network.FemalePublicPhotoData
import app.core.network.FemalePublicProfileData
import app.core.network.IncomingMatchOfferData
import app.core.network.ManagedCommunicationSessionData
import app.core.network.MatchingRequestData
import app.core.network.PresenceData
import app.core.network.PresenceHeartbeatBody
import app.core.network.PresenceHeartbeatData
import app.core.network.PresenceMutationData
import app.core.network.PresenceVersionBody
import app.core.network.ProfilePhotoData
import app.core.network.ProfilePhotoDeleteData
import app.core.network.ProfilePhotoMutationData
import app.core.network.ProfilePhotosData
import app.core.network.ReadConversationMessageBody
import app.core.network.ReadConversationMessageData
import app.core.network.RespondMatchOfferBody
import app.core.network.ResolveMatchOfferData
import app.core.network.SendConversationMessageBody
import app.core.network.SendConversationMessageData
import app.core.network.UploadProfilePhotoData
import app.core.network.WalletData
import app.core.network.WalletPricingData
import java.time.Instant

/**
 * Keeps all matching and conversation state in plain in-memory objects on Backend. A man's
 * MatchRequest starts pending, turns offering when offer() attaches an Offer and marks the woman
 * busy_matching, and then ends as matched (with an active conversation reused or a new one made),
 * rejected, cancelled or expired. expire() is called from openRequest, pendingOffer, ownRequest,
 * pairWaitingRequests and the respond route, so a request's state is brought up to date only when
 * one of those touches it. pairWaitingRequests runs when a random request is made or a woman turns
 * available. The directory's list version hashes each available woman's id and presence version,
 * so a direct match or a profile read with an old version fails with 409 once any of them changes.
 */
class Photo(val id: Long, val bytes: ByteArray, var sortOrder: Int, var cover: Boolean)

class Presence {
    var status = "offline"
    var version = 0L
    var heartbeatDueAt: Instant? = null
}

class Offer(val id: Long, val request: MatchRequest, val female: User, val expiresAt: Instant) {
    var status = "pending"
}

class MatchRequest(val id: Long, val male: User, val mode: String, val expiresAt: Instant) {
    var status = "pending"
    var offer: Offer? = null
    var conversation: Conversation? = null
}

class Message(val id: Long, val sequence: Long, val sender: User, val clientId: String, val text: String, val at: Instant)

class Conversation(val id: Long, val relationshipId: Long, val male: User, val female: User) {
    var status = "active"
    val messages = mutableListOf<Message>()
    val calls = mutableListOf<Call>()
    val readUpTo = mutableMapOf<Long, Long>()
    var updatedAt: Instant = Instant.now()
    fun other(user: User) = if (user.id == male.id) female else male
    fun unread(user: User) = messages.count { it.sender.id != user.id && it.id > (readUpTo[user.id] ?: 0L) }
}

private const val MAX_PHOTOS = 6
private const val OFFER_SECONDS = 30L
private const val REQUEST_SECONDS = 90L
private const val HEARTBEAT_SECONDS = 30L

internal fun Backend.socialRoutes() {
    // Display photos of the signed-in user.
    route("GET", "api/v1/profile/me/photos") { request -> ProfilePhotosData(photoData(request.me()), MAX_PHOTOS) }
    route("POST", "api/v1/profile/me/photos") { request ->
        val user = request.me()
        if (user.photos.size >= MAX_PHOTOS) throw ApiError(409, "PROFILE_PHOTO_LIMIT", "最多上传6张展示照片")
        val bytes = part(request, "file")
        if (bytes.isEmpty()) throw ApiError(400, "INVALID_REQUEST", "empty file")
        val photo = Photo(id(), bytes, (user.photos.maxOfOrNull { it.sortOrder } ?: 0) + 1, user.photos.isEmpty())
        user.photos += photo
        UploadProfilePhotoData(photoData(photo), "memory", "auto")
    }
    route("PUT", "api/v1/profile/me/photos/{photoId}/cover") { request ->
        val user = request.me()
        val photo = user.photos.firstOrNull { it.id == request.long(5) } ?: throw ApiError(404, "NOT_FOUND", "no such photo")
        user.photos.forEach { it.cover = it === photo }
        ProfilePhotoMutationData(photoData(user))
    }
    route("DELETE", "api/v1/profile/me/photos/{photoId}") { request ->
        val user = request.me()
        val photo = user.photos.firstOrNull { it.id == request.long(5) } ?: throw ApiError(404, "NOT_FOUND", "no such photo")
        user.photos -= photo
        if (photo.cover) user.photos.firstOrNull()?.cover = true
        ProfilePhotoDeleteData(true, photoData(user))
    }
    route("GET", "api/v1/profile/me/photos/{photoId}/content") { request ->
        Binary(request.me().photos.firstOrNull { it.id == request.long(5) }?.bytes ?: throw ApiError(404, "NOT_FOUND", "no such photo"))
    }

    route("GET", "api/v1/wallet") { request -> walletData(request.me()) }

    // Presence of a woman.
    route("GET", "api/v1/presence") { request ->
        val user = female(request)
        PresenceData(user.presence.status, activeConversation(user)?.id, user.restrictionReason, user.presence.version)
    }
    route("POST", "api/v1/presence/enable") { request ->
        val user = female(request)
        user.presence.version++
        EnablePresenceData(user.presence.version, "online_available")
    }
    route("PUT", "api/v1/presence/available") { request ->
        val user = female(request)
        checkVersion(user, body<PresenceVersionBody>(request).presenceVersion)
        user.presence.status = "online_available"
        user.presence.version++
        user.presence.heartbeatDueAt = Instant.now().plusSeconds(HEARTBEAT_SECONDS)
        pairWaitingRequests()
        PresenceMutationData(user.presence.status, user.presence.heartbeatDueAt.toString(), user.presence.version)
    }
    route("POST", "api/v1/presence/heartbeat") { request ->
        val user = female(request)
        checkVersion(user, body<PresenceHeartbeatBody>(request).presenceVersion)
        user.presence.heartbeatDueAt = Instant.now().plusSeconds(HEARTBEAT_SECONDS)
        PresenceHeartbeatData(user.presence.status, user.presence.heartbeatDueAt.toString(), user.presence.version)
    }
    route("POST", "api/v1/presence/disable") { request ->
        val user = female(request)
        body<DisablePresenceBody>(request)
        goOffline(user)
        DisablePresenceData(user.presence.status, true, user.presence.version)
    }

    // The women directory, for men.
    route("GET", "api/v1/women/available") { request ->
        val male = male(request)
        val women = availableWomen()
        val start = request.query["cursor"]?.toIntOrNull() ?: 0
        val size = request.query["page_size"]?.toIntOrNull() ?: 20
        val page = women.drop(start).take(size)
        AvailableWomenData(
            page.map { woman ->
                AvailableWomanData(
                    woman.id, woman.nickname, woman.photos.firstOrNull { it.cover }?.id ?: 0L, woman.birthYear, woman.cityCode, woman.bio,
                    woman.presence.status, canInvite(male, woman), conversationBetween(male, woman)?.id, "registered_user", null,
                )
            },
            (start + size).takeIf { it < women.size }?.toString(),
            listVersion(),
        )
    }
    route("GET", "api/v1/women/{femaleId}") { request ->
        val male = male(request)
        val woman = listedWoman(request, request.long(3))
        FemaleProfileData(
            FemalePublicProfileData(
                woman.id, woman.nickname, woman.birthYear, woman.cityCode.orEmpty(), woman.bio,
                woman.photos.sortedBy { it.sortOrder }.map { FemalePublicPhotoData(it.id, it.sortOrder) }, "registered_user", null,
            ),
            woman.presence.version, if (canInvite(male, woman)) "她现在在线，可以邀请匹配" else "她暂时无法接受邀请",
            woman.presence.status, canInvite(male, woman), conversationBetween(male, woman)?.id,
        )
    }
    route("GET", "api/v1/women/{femaleId}/cover-photo/{photoId}") { request -> womanPhoto(request, cover = true) }
    route("GET", "api/v1/women/{femaleId}/photos/{photoId}") { request -> womanPhoto(request, cover = false) }

    // Matching.
    route("POST", "api/v1/matches/random") { request ->
        val male = male(request)
        openRequest(male)?.let { throw ApiError(409, "MATCH_REQUEST_ACTIVE", "已有进行中的匹配") }
        val match = MatchRequest(id(), male, "random", Instant.now().plusSeconds(REQUEST_SECONDS))
        matchRequests += match
        pairWaitingRequests()
        requestData(match)
    }
    route("POST", "api/v1/matches/direct") { request ->
        val male = male(request)
        val body = body<CreateDirectMatchBody>(request)
        if (body.listVersion != listVersion()) throw ApiError(409, "AVAILABLE_LIST_STALE", "list changed")
        val woman = users.firstOrNull { it.id == body.femaleId && it.role == "female" } ?: throw ApiError(404, "FEMALE_PROFILE_NOT_AVAILABLE", "not found")
        if (!canInvite(male, woman)) throw ApiError(409, "FEMALE_NOT_AVAILABLE", "not available")
        openRequest(male)?.let { throw ApiError(409, "MATCH_REQUEST_ACTIVE", "已有进行中的匹配") }
        val match = MatchRequest(id(), male, "designated", Instant.now().plusSeconds(REQUEST_SECONDS))
        matchRequests += match
        offer(match, woman)
        requestData(match)
    }
    route("GET", "api/v1/matches/{requestId}") { request -> requestData(ownRequest(request)) }
    route("POST", "api/v1/matches/{requestId}/cancel") { request ->
        val match = ownRequest(request)
        if (match.status in setOf("pending", "offering")) {
            match.offer?.takeIf { it.status == "pending" }?.let { decline(it, "cancelled") }
            match.status = "cancelled"
        }
        requestData(match)
    }
    route("GET", "api/v1/match-offers/current") { request ->
        val woman = female(request)
        CurrentMatchOfferData(pendingOffer(woman)?.let { IncomingMatchOfferData(it.id, it.request.id, it.request.mode, it.expiresAt.toString(), it.request.male.id, it.request.male.nickname, null) })
    }
    route("POST", "api/v1/match-offers/{offerId}/respond") { request ->
        val woman = female(request)
        val offer = matchRequests.mapNotNull { it.offer }.firstOrNull { it.id == request.long(3) && it.female.id == woman.id }
            ?: throw ApiError(404, "NOT_FOUND", "no such offer")
        expire(offer.request)
        if (offer.status == "pending") {
            if (body<RespondMatchOfferBody>(request).accept) {
                offer.status = "accepted"
                val match = offer.request
                val conversation = conversationBetween(match.male, woman)?.takeIf { it.status == "active" }
                    ?: Conversation(id(), id(), match.male, woman).also { conversations += it }
                match.conversation = conversation
                match.status = "matched"
                woman.presence.status = "online_available"
            } else {
                decline(offer, "rejected")
                offer.request.status = "rejected"
            }
        }
        ResolveMatchOfferData(offer.id, offer.request.id, offer.status, offer.request.status, offer.request.conversation?.relationshipId, offer.request.conversation?.id)
    }

    // Conversations.
    route("GET", "api/v1/communication/session") { request ->
        val user = request.me()
        ManagedCommunicationSessionData("real", 0, user.id.toString(), "", Instant.now().plusSeconds(3600).toString())
    }
    route("GET", "api/v1/conversations") { request ->
        val user = request.me()
        val mine = conversations.filter { it.male.id == user.id || it.female.id == user.id }.sortedByDescending { it.updatedAt }
        val start = request.query["cursor"]?.toIntOrNull() ?: 0
        val size = request.query["page_size"]?.toIntOrNull() ?: 20
        ConversationListData(
            mine.drop(start).take(size).map { c ->
                val other = c.other(user)
                ConversationListItemData(
                    c.id, c.relationshipId, c.status, relationshipStatus(c), other.id, other.nickname, "", c.unread(user),
                    c.messages.lastOrNull()?.at?.toString(), c.updatedAt.toString(),
                )
            },
            (start + size).takeIf { it < mine.size }?.toString(),
        )
    }
    route("GET", "api/v1/conversations/{conversationId}/messages") { request ->
        val (user, c) = conversation(request)
        val page = page(c.messages.sortedByDescending { it.id }, request.query["before_message_id"]?.toLongOrNull() ?: request.query["cursor"]?.toLongOrNull(), request.query["page_size"]) { it.id }
        ConversationMessagesData(c.id, c.status, relationshipStatus(c), page.first.map { messageData(it, user) }, page.second)
    }
    route("GET", "api/v1/conversations/{conversationId}/timeline") { request ->
        val (user, c) = conversation(request)
        val items = (c.messages.map { ConversationTimelineItemData("message", it.id, it.at.toString(), message = messageData(it, user)) } +
            c.calls.filter { it.endedAt != null }.map { ConversationTimelineItemData("call", it.id, it.endedAt.toString(), call = callHistory(it)) })
            .sortedByDescending { it.itemId }
        val page = page(items, request.query["cursor"]?.toLongOrNull(), request.query["page_size"]) { it.itemId }
        ConversationTimelineData(c.id, c.status, relationshipStatus(c), page.first, page.second)
    }
    route("GET", "api/v1/conversations/{conversationId}/peer-avatar") { request ->
        val (user, c) = conversation(request)
        Binary(files[c.other(user).avatarFileId] ?: throw ApiError(404, "NOT_FOUND", "no uploaded avatar"))
    }
    route("POST", "api/v1/conversations/{conversationId}/messages") { request ->
        val (user, c) = conversation(request)
        val body = body<SendConversationMessageBody>(request)
        if (c.status != "active") throw ApiError(409, "CONVERSATION_ENDED", "会话已结束")
        if (body.receiverId != c.other(user).id) throw ApiError(400, "INVALID_RECEIVER", "wrong receiver")
        val text = body.text.trim()
        if (text.isEmpty() || text.length > 500) throw ApiError(400, "INVALID_MESSAGE", "消息内容需为 1-500 个字符")
        val existing = c.messages.firstOrNull { it.sender.id == user.id && it.clientId == body.clientMessageId }
        val message = existing ?: Message(id(), (c.messages.maxOfOrNull { it.sequence } ?: 0) + 1, user, body.clientMessageId, text, Instant.now())
            .also { c.messages += it; c.updatedAt = it.at }
        SendConversationMessageData(message.clientId, message.id, message.sequence, "sent", "delivered", "approved", message.at.toString(), null, null)
    }
    route("POST", "api/v1/conversations/{conversationId}/read") { request ->
        val (user, c) = conversation(request)
        val body = body<ReadConversationMessageBody>(request)
        val message = c.messages.firstOrNull { it.id == body.messageId && it.sender.id != user.id } ?: throw ApiError(404, "NOT_FOUND", "no such message")
        c.readUpTo[user.id] = maxOf(c.readUpTo[user.id] ?: 0L, message.id)
        ReadConversationMessageData(c.id, message.id, "read", c.unread(user), body.readAt)
    }
    route("POST", "api/v1/conversations/{conversationId}/end") { request ->
        val (_, c) = conversation(request)
        body<EndConversationBody>(request)
        c.status = "ended"
        c.updatedAt = Instant.now()
        EndConversationData("end-${id()}", c.id, c.status, relationshipStatus(c), c.updatedAt.toString(), "delivered")
    }
}

fun Backend.walletData(user: User) = WalletData(user.balance, user.reserved, WalletPricingData(PRICE_VERSION, AUDIO_COINS_PER_MINUTE, VIDEO_COINS_PER_MINUTE, BILLING_UNIT_SEC))

private fun photoData(photo: Photo) = ProfilePhotoData(photo.id, photo.sortOrder, "approved", null, photo.cover)

private fun photoData(user: User) = user.photos.sortedBy { it.sortOrder }.map(::photoData)

private fun Backend.female(request: Request): User =
    request.me().takeIf { it.role == "female" && it.approved } ?: throw ApiError(403, "ROLE_FORBIDDEN", "女性用户可用")

private fun Backend.male(request: Request): User =
    request.me().takeIf { it.role == "male" && it.approved } ?: throw ApiError(403, "ROLE_FORBIDDEN", "男性用户可用")

private fun checkVersion(user: User, version: Long) {
    if (version != user.presence.version) throw ApiError(409, "PRESENCE_VERSION_CONFLICT", "在线状态已变化，请刷新")
}

/** Approved women who are available right now, oldest account first. */
private fun Backend.availableWomen() = users.filter { it.role == "female" && it.approved && it.restrictionReason == null && it.presence.status == "online_available" }

/** Changes whenever the set of available women or their presence changes. */
private fun Backend.listVersion() = "lv-" + availableWomen().joinToString(",") { "${it.id}:${it.presence.version}" }.hashCode().toUInt()

private fun Backend.listedWoman(request: Request, femaleId: Long): User {
    val listVersion = request.query["list_version"]
    val woman = users.firstOrNull { it.id == femaleId && it.role == "female" && it.approved } ?: throw ApiError(404, "FEMALE_PROFILE_NOT_AVAILABLE", "not found")
    if (listVersion != listVersion()) throw ApiError(409, "AVAILABLE_LIST_STALE", "list changed")
    return woman
}

private fun Backend.womanPhoto(request: Request, cover: Boolean): Binary {
    male(request)
    val woman = listedWoman(request, request.long(3))
    val photo = woman.photos.firstOrNull { it.id == request.long(5) && (!cover || it.cover) } ?: throw ApiError(404, "NOT_FOUND", "no such photo")
    return Binary(photo.bytes)
}

private fun Backend.conversationBetween(male: User, female: User) =
    conversations.lastOrNull { it.male.id == male.id && it.female.id == female.id }

private fun Backend.activeConversation(user: User) =
    conversations.lastOrNull { (it.male.id == user.id || it.female.id == user.id) && it.status == "active" }

private fun Backend.canInvite(male: User, woman: User) =
    woman.presence.status == "online_available" && pendingOffer(woman) == null && conversationBetween(male, woman)?.status != "active"

private fun Backend.openRequest(male: User) = matchRequests.lastOrNull { it.male.id == male.id && it.also(::expire).status in setOf("pending", "offering") }

private fun Backend.pendingOffer(woman: User) = matchRequests.mapNotNull { it.offer }
    .firstOrNull { it.female.id == woman.id && it.also { offer -> expire(offer.request) }.status == "pending" }

/** Requests and offers run out at their deadline; the woman becomes available again. */
private fun Backend.expire(match: MatchRequest) {
    val now = Instant.now()
    val offer = match.offer
    if (offer != null && offer.status == "pending" && offer.expiresAt.isBefore(now)) {
        decline(offer, "expired")
        match.status = "expired"
    }
    if (match.status == "pending" && match.expiresAt.isBefore(now)) match.status = "expired"
}

/** A woman leaves: her pending offer is cancelled and her presence turns offline. */
internal fun Backend.goOffline(user: User) {
    pendingOffer(user)?.let { decline(it, "cancelled") }
    user.presence.status = "offline"
    user.presence.version++
}

private fun Backend.decline(offer: Offer, status: String) {
    offer.status = status
    if (offer.female.presence.status == "busy_matching") offer.female.presence.status = "online_available"
}

private fun Backend.offer(match: MatchRequest, woman: User) {
    val offer = Offer(id(), match, woman, Instant.now().plusSeconds(OFFER_SECONDS))
    match.offer = offer
    match.status = "offering"
    woman.presence.status = "busy_matching"
}

/** Each waiting random request is offered to an available woman it has no open conversation with. */
private fun Backend.pairWaitingRequests() {
    matchRequests.filter { it.also(::expire).status == "pending" }.forEach { match ->
        availableWomen().firstOrNull { canInvite(match.male, it) }?.let { offer(match, it) }
    }
}

private fun Backend.ownRequest(request: Request): MatchRequest {
    val male = male(request)
    val match = matchRequests.firstOrNull { it.id == request.long(3) && it.male.id == male.id } ?: throw ApiError(404, "NOT_FOUND", "no such request")
    expire(match)
    return match
}

private fun requestData(match: MatchRequest) = MatchingRequestData(
    match.id, match.mode, match.status, match.expiresAt.toString(), match.offer?.id, match.offer?.expiresAt?.toString(),
    match.conversation?.relationshipId, match.conversation?.id,
)

private fun relationshipStatus(c: Conversation) = if (c.status == "active") "active" else "ended"

private fun Backend.conversation(request: Request): Pair<User, Conversation> {
    val user = request.me()
    val c = conversations.firstOrNull { it.id == request.long(3) && (it.male.id == user.id || it.female.id == user.id) }
        ?: throw ApiError(404, "CONVERSATION_NOT_FOUND", "no such conversation")
    return user to c
}

private fun messageData(m: Message, viewer: User) =
    ConversationMessageData(m.id, m.sequence, m.sender.id, m.clientId, "text", m.text, "approved", if (m.sender.id == viewer.id) "delivered" else "received", m.at.toString(), m.at.toString())

/** A newest-first page of items below the cursor; the next cursor is the last item's key. */
private fun <T> page(items: List<T>, below: Long?, pageSize: String?, key: (T) -> Long): Pair<List<T>, String?> {
    val size = pageSize?.toIntOrNull() ?: 50
    val rest = if (below == null) items else items.filter { key(it) < below }
    val page = rest.take(size)
    return page to page.lastOrNull()?.takeIf { rest.size > size }?.let { key(it).toString() }
}
