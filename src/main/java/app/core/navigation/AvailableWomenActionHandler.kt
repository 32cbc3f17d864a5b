/*
 * Adapts the matching coordinator to a plain function type, so screen code can pass each
 * women-list action straight to matching.
 */
package app.core.navigation

import app.feature.male.AvailableWomenScreenAction
import app.feature.matching.MatchingCoordinator

internal class AvailableWomenActionHandler(
    private val matchingCoordinator: MatchingCoordinator
) : (AvailableWomenScreenAction) -> Unit {
    override fun invoke(action: AvailableWomenScreenAction) {
        matchingCoordinator.onWomenAction(action)
    }
}
