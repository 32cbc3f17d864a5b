/*
 * Shows the global privacy policy for the privacy version held in the shared admission state, and
 * leaves it by popping the navigation back stack.
 */
package app.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.feature.auth.AdmissionUiState
import app.feature.auth.GlobalPrivacyScreen

/** Global privacy route content of AppNavigation. */
internal class GlobalPrivacyRoute(
    private val navController: NavHostController,
    private val stateDelegate: State<AdmissionUiState>,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
        // The back lambda is remembered per navController, so recompositions pass the same
        // instance and only a new controller builds a new one.
        GlobalPrivacyScreen(
            privacyVersion = stateDelegate.value.agreement.privacyVersion,
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
