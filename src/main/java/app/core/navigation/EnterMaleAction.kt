/*
 * A suspending wrapper that starts the male flow through the matching coordinator when invoked.
 */
package app.core.navigation

import app.feature.matching.MatchingCoordinator

internal class EnterMaleAction(
    private val matchingCoordinator: MatchingCoordinator
) {
    suspend operator fun invoke() {
        matchingCoordinator.enterMale()
    }
}
