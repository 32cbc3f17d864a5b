/*
 * Defers fetching a conversation's peer avatar, which comes back as a raw ResponseBody rather than
 * an ApiEnvelope.
 */
package app.core.network

import okhttp3.ResponseBody

internal class PeerAvatarRequest(
    private val conversationId: Long,
) : suspend (CommunicationApi) -> ResponseBody {
    override suspend fun invoke(api: CommunicationApi): ResponseBody =
        api.peerAvatar(conversationId)
}
