/*
 * Flow collector that turns each incoming-call signal into an openIncomingCall request, passing
 * along only the signal's call id.
 */
package app.feature.chat

import app.feature.call.ManagedIncomingCallSignal

import kotlinx.coroutines.flow.FlowCollector

internal class CommunicationCoordinatorIncomingCallCollector(
    private val coordinator: CommunicationCoordinator,
) : FlowCollector<ManagedIncomingCallSignal> {
    override suspend fun emit(signal: ManagedIncomingCallSignal) = coordinator.openIncomingCall(signal.callId)
}
