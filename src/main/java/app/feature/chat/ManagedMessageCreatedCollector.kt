/*
 * Flow collector that passes each message-created signal unchanged to the coordinator's handler.
 */
package app.feature.chat

import kotlinx.coroutines.flow.FlowCollector

internal class ManagedMessageCreatedCollector(
    private val coordinator: CommunicationCoordinator,
) : FlowCollector<ManagedMessageCreatedSignal> {
    override suspend fun emit(signal: ManagedMessageCreatedSignal) =
        coordinator.handleMessageCreatedSignal(signal)
}
