/*
 * Packages a cursor-based fetch of one conversation's messages as a suspend function value, which
 * a caller runs later against a CommunicationApi.
 */
package app.core.network

internal class MessagesByCursorRequest(
    private val conversationId: Long,
    private val cursor: String?,
) : suspend (CommunicationApi) -> ApiEnvelope<ConversationMessagesData> {
    override suspend fun invoke(api: CommunicationApi): ApiEnvelope<ConversationMessagesData> =
        api.messages(
            conversationId = conversationId,
            cursor = cursor,
        )
}
