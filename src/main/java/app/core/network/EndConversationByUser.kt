/*
 * Ends a conversation through the API, always sending the reason "user_requested".
 */
package app.core.network

internal suspend fun endConversationByUser(api: CommunicationApi, conversationId: Long): ApiEnvelope<EndConversationData> = api.endConversation(conversationId, EndConversationBody("user_requested"))
