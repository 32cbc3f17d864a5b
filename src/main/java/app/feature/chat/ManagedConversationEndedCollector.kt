/*
 * Flow collector that passes each conversation-ended signal unchanged to the coordinator's
 * handler.
 */
package app.feature.chat

import kotlinx.coroutines.flow.FlowCollector

internal class ManagedConversationEndedCollector(
    private val coordinator: CommunicationCoordinator,
) : FlowCollector<ManagedConversationEndedSignal> {
    override suspend fun emit(signal: ManagedConversationEndedSignal) =
        coordinator.handleConversationEndedSignal(signal)
}
