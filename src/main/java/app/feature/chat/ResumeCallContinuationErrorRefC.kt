/*
 * Adapts the coordinator's active-call error update into a callback that accepts a single
 * presented error.
 */
package app.feature.chat

import app.core.ui.PresentedError

internal class ResumeCallContinuationErrorRefC(
    private val receiver: CommunicationCoordinator
) : Function1<PresentedError, Unit> {
    override fun invoke(value: PresentedError) {
        receiver.updateActiveCallError(value)
    }
}
