/*
 * Groups the active route with one sub-state per screen in one immutable data class, and the
 * no-argument constructor gives the starting state on the male home route.
 */
package app.feature.matching

import app.feature.female.FemaleHomeUiState
import app.feature.male.AvailableWomenUiState
import app.feature.male.FemaleProfileUiState
import app.feature.male.MaleHomeUiState

data class MatchingUiState(
    val route: MatchingRoute = MatchingRoute.MALE_HOME,
    val maleHome: MaleHomeUiState = MaleHomeUiState(),
    val random: RandomMatchingUiState = RandomMatchingUiState(),
    val women: AvailableWomenUiState = AvailableWomenUiState(),
    val profile: FemaleProfileUiState = FemaleProfileUiState(),
    val femaleHome: FemaleHomeUiState = FemaleHomeUiState(),
    val offer: MatchOfferUiState? = null,
    val sessionExpired: Boolean = false,
)
