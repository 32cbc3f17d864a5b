/*
 * Function object used as an error callback, forwarding each presented error to
 * updateActiveCallError.
 */
package app.feature.chat

import app.core.ui.PresentedError

internal class PrepareManagedCallErrorRef(private val coordinator: CommunicationCoordinator) :
    (PresentedError) -> Unit {
    override fun invoke(value: PresentedError) = coordinator.updateActiveCallError(value)
}
