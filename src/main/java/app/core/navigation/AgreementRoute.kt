/*
 * Renders the agreement step of admission. The composable invoke reads the shared admission state,
 * passes its agreement part to AgreementScreen, and sends user actions back to AdmissionViewModel.
 */
package app.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import app.feature.auth.AdmissionUiState
import app.feature.auth.AdmissionViewModel
import app.feature.auth.AgreementScreen

/** Agreement route content of AppNavigation. */
internal class AgreementRoute(
    private val admissionViewModel: AdmissionViewModel,
    private val stateDelegate: State<AdmissionUiState>,
) {
    /**
     * Reading stateDelegate.value here subscribes this call to the State, so a new agreement value
     * recomposes the screen.
     */
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
        AgreementScreen(
            state = stateDelegate.value.agreement,
            onAction = admissionViewModel::onAgreementAction,
        )
    }
}
