/*
 * One chat timeline entry: a key, a timestamp string, and an optional message or call.
 */
package app.feature.chat

data class ChatTimelineItem(
    val key: String,
    val occurredAt: String,
    val message: ManagedChatMessage? = null,
    val call: ChatCallHistoryItem? = null
)
