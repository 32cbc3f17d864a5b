/*
 * Defines the contract each chat provider implements: a mode label, a notice, three signal flows,
 * lifecycle hooks and a mapper from server messages. Only the mode, notice and mapper must be
 * overridden.
 */
package app.feature.chat

import app.core.network.ConversationMessageData
import app.core.network.ManagedCommunicationSessionData
import app.feature.call.ManagedIncomingCallSignal
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

interface ManagedChatAdapter {
    val providerMode: String
    val boundaryNotice: String
    /**
     * Each flow defaults to emptyFlow(), which completes at once without emitting.
     */
    val incomingCallSignals: Flow<ManagedIncomingCallSignal>
        get() = emptyFlow()
    val messageCreatedSignals: Flow<ManagedMessageCreatedSignal>
        get() = emptyFlow()
    val conversationEndedSignals: Flow<ManagedConversationEndedSignal>
        get() = emptyFlow()
    suspend fun activate(session: ManagedCommunicationSessionData) = Unit
    suspend fun deactivate() = Unit
    fun release() = Unit
    fun mapServerMessage(message: ConversationMessageData): ManagedChatMessage
}
