package app.core.network

// Only the cursor is passed; the last paging argument keeps the API's default.
internal suspend fun CommunicationApi.fetchConversationTimelineByCursor(conversationId: Long, cursor: String): ApiEnvelope<ConversationTimelineData> {
  // The cursor is forwarded verbatim; it is not checked for emptiness.
  return timeline(conversationId, cursor)
}
