/*
 * Wraps updateActiveCallError on the given coordinator as a function value that takes a presented
 * error.
 */
package app.feature.chat

import app.core.ui.PresentedError

internal class StartPreparationHeartbeatErrorRef(
    private val receiver: CommunicationCoordinator
) : Function1<PresentedError, Unit> {
    override fun invoke(value: PresentedError) {
        receiver.updateActiveCallError(value)
    }
}
