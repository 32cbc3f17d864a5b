/*
 * Sends a text message in a conversation when invoked with a CommunicationApi; the conversation id
 * is passed apart from the body, which carries the receiver, client message id and text.
 */
package app.core.network

internal class SendMessageRequest(
    private val conversationId: Long,
    private val receiverId: Long,
    private val clientMessageId: String,
    private val text: String,
) : suspend (CommunicationApi) -> ApiEnvelope<SendConversationMessageData> {
    override suspend fun invoke(api: CommunicationApi): ApiEnvelope<SendConversationMessageData> =
        api.sendMessage(
            conversationId = conversationId,
            body = SendConversationMessageBody(
                receiverId = receiverId,
                clientMessageId = clientMessageId,
                text = text,
            ),
        )
}
