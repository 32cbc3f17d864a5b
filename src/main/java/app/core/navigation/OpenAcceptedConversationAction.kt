/*
 * Opens the accepted conversation after a pause and then clears the accepted offer. With a null
 * id, invoking it does nothing at all.
 */
package app.core.navigation

import app.feature.chat.CommunicationCoordinator
import app.feature.matching.MatchingCoordinator

import kotlinx.coroutines.delay

internal class OpenAcceptedConversationAction(
    private val acceptedConversationId: Long?,
    private val communicationCoordinator: CommunicationCoordinator,
    private val matchingCoordinator: MatchingCoordinator
) {
    suspend operator fun invoke() {
        if (acceptedConversationId != null) {
            // Short pause before switching to the accepted conversation.
            delay(650)
            communicationCoordinator.openConversation(acceptedConversationId, "female")
            // The conversation is opened first, and the offer is only consumed after that call
            // returns.
            matchingCoordinator.consumeAcceptedOffer()
        }
    }
}
