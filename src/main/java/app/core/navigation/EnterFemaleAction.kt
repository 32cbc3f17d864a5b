/*
 * A suspending wrapper that starts the female flow through the matching coordinator when invoked.
 */
package app.core.navigation

import app.feature.matching.MatchingCoordinator

internal class EnterFemaleAction(
    private val matchingCoordinator: MatchingCoordinator
) {
    suspend operator fun invoke() {
        matchingCoordinator.enterFemale()
    }
}
