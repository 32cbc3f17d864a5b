/*
 * Shows why admission is blocked, using the restriction reason from the shared admission state,
 * and offers a restart that calls restartLogin on AdmissionViewModel.
 */
package app.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import app.feature.auth.AdmissionUiState
import app.feature.auth.AdmissionViewModel

/** Restricted route content of AppNavigation. */
internal class RestrictedRoute(
    private val admissionViewModel: AdmissionViewModel,
    private val stateDelegate: State<AdmissionUiState>,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
        // The restart reference is remembered per view model, so recompositions hand
        // RestrictedScreen the same callback instance.
        RestrictedScreen(
            reason = stateDelegate.value.restrictionReason,
            onRestart = remember(admissionViewModel) { admissionViewModel::restartLogin },
        )
    }
}
