/*
 * Shows the global terms for the agreement version held in the shared admission state, and leaves
 * them by popping the navigation back stack.
 */
package app.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.feature.auth.AdmissionUiState
import app.feature.auth.GlobalTermsScreen

/** Global terms route content of AppNavigation. */
internal class GlobalTermsRoute(
    private val navController: NavHostController,
    private val stateDelegate: State<AdmissionUiState>,
) {
    /**
     * Reading stateDelegate.value during composition means a changed agreement version recomposes
     * this screen with the new value.
     */
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
        GlobalTermsScreen(
            agreementVersion = stateDelegate.value.agreement.agreementVersion,
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
