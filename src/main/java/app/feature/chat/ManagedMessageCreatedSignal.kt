/*
 * A signal naming a new message by its conversation, message id and sequence.
 */
package app.feature.chat

data class ManagedMessageCreatedSignal(
    val eventId: String,
    val conversationId: Long,
    val messageId: Long,
    val sequence: Long,
)
