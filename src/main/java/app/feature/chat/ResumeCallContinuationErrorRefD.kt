package app.feature.chat

import app.core.ui.PresentedError

internal class CommunicationCoordinatorResumeCallContinuation8(
    private val receiver: CommunicationCoordinator
) : Function1<PresentedError, Unit> {
    /**
     * Forwards every error it receives to the coordinator's updateActiveCallError.
     */
    public override fun invoke(p0: PresentedError) {
        receiver.updateActiveCallError(p0)
            return
    }
}
