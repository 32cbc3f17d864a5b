/*
 * Renders the login step. LoginScreen gets both the login and agreement parts of the shared
 * admission state, its actions go to AdmissionViewModel, and its links push the global terms or
 * privacy route onto navController.
 */
package app.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.feature.auth.AdmissionUiState
import app.feature.auth.AdmissionViewModel
import app.feature.auth.LoginScreen

/** Login route content of AppNavigation. */
internal class LoginRoute(
    private val navController: NavHostController,
    private val admissionViewModel: AdmissionViewModel,
    private val stateDelegate: State<AdmissionUiState>,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
        // launchSingleTop stops a second tap from stacking another copy of a terms or privacy page
        // that is already on top. Each lambda is remembered per navController, so recompositions
        // reuse it.
        LoginScreen(
            state = stateDelegate.value.login,
            agreementState = stateDelegate.value.agreement,
            onOpenUserAgreement = remember(navController) {
                { navController.navigate(Routes.GLOBAL_TERMS) { launchSingleTop = true } }
            },
            onOpenPrivacyPolicy = remember(navController) {
                { navController.navigate(Routes.GLOBAL_PRIVACY) { launchSingleTop = true } }
            },
            onAction = admissionViewModel::onLoginAction,
        )
    }
}
