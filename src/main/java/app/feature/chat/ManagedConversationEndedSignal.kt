/*
 * A signal carrying its event id and the id of the ended conversation.
 */
package app.feature.chat

data class ManagedConversationEndedSignal(
    val eventId: String,
    val conversationId: Long,
)
