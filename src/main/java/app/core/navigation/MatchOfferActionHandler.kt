/*
 * Forwards every match offer screen action to the matching coordinator and is exposed as a
 * function type for callbacks.
 */
package app.core.navigation

import app.feature.matching.MatchOfferScreenAction
import app.feature.matching.MatchingCoordinator

internal class MatchOfferActionHandler(
    private val matchingCoordinator: MatchingCoordinator
) : (MatchOfferScreenAction) -> Unit {
    override fun invoke(action: MatchOfferScreenAction) {
        matchingCoordinator.onOfferAction(action)
    }
}
