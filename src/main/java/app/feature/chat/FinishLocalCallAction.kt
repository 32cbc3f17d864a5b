/*
 * Suspend action that finishes the local call for a captured id.
 */
package app.feature.chat

internal class FinishLocalCallAction(
    private val coordinator: CommunicationCoordinator,
    private val callId: Long,
) {
    suspend operator fun invoke() = coordinator.finishLocalCall(callId)
}
