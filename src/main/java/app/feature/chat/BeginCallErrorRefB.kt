/*
 * Function object that forwards each presented error to the coordinator's updateActiveCallError.
 */
package app.feature.chat

import app.core.ui.PresentedError

internal class BeginCallErrorRefB(private val coordinator: CommunicationCoordinator) :
    (PresentedError) -> Unit {
    override fun invoke(value: PresentedError) = coordinator.updateActiveCallError(value)
}
