/*
 * A server message in the provider-neutral form that chat adapters return.
 */
package app.feature.chat

data class ManagedChatMessage(
    val messageId: Long,
    val senderId: Long,
    val text: String,
    val moderationStatus: String,
    val deliveryStatus: String,
    val serverTimestamp: String,
)
