package app.core.network

// Remaining paging arguments are left to the API's defaults.
internal suspend fun CommunicationApi.fetchConversationTimeline(conversationId: Long): ApiEnvelope<ConversationTimelineData> {
  // Network or parse exceptions from timeline propagate to the caller unchanged.
  return timeline(conversationId)
}
