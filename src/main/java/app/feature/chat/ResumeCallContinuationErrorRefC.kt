package app.feature.chat

import app.core.ui.PresentedError

internal class CommunicationCoordinatorResumeCallContinuation5(
    private val receiver: CommunicationCoordinator
) : Function1<PresentedError, Unit> {
    /**
     * Passes each reported error straight to updateActiveCallError on the held coordinator.
     */
    public override fun invoke(p0: PresentedError) {
        receiver.updateActiveCallError(p0)
            return
    }
}
