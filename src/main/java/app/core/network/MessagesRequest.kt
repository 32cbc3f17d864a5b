/*
 * Packages a fetch of a conversation's messages, keyed by an optional earlier message id, as a
 * suspend function run against a CommunicationApi.
 */
package app.core.network

internal class MessagesRequest(
    private val conversationId: Long,
    private val beforeMessageId: Long?,
) : suspend (CommunicationApi) -> ApiEnvelope<ConversationMessagesData> {
    override suspend fun invoke(api: CommunicationApi): ApiEnvelope<ConversationMessagesData> =
        api.messages(
            conversationId = conversationId,
            beforeMessageId = beforeMessageId,
        )
}
