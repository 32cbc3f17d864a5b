/*
 * Marks a message read, stamped with the current instant in ISO-8601 form.
 */
package app.core.network

import java.time.Instant

internal suspend fun sendReadAcknowledgement(api: CommunicationApi, conversationId: Long, messageId: Long) = api.acknowledgeRead(conversationId, ReadConversationMessageBody(messageId, Instant.now().toString()))
