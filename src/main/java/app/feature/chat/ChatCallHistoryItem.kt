/*
 * One past call in a chat, with its parties and connected duration.
 */
package app.feature.chat

data class ChatCallHistoryItem(
    val callId: Long,
    val callerId: Long,
    val calleeId: Long,
    val mediaType: String,
    val connectedSeconds: Long,
    val endReason: String?,
)
