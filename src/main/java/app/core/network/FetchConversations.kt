/*
 * Fetches conversations, passing the nullable cursor through to the API unchanged.
 */
package app.core.network

internal suspend fun fetchConversations(api: CommunicationApi, cursor: String?): ApiEnvelope<ConversationListData> = api.conversations(cursor)
