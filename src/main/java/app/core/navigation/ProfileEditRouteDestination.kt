/*
 * Shows the profile edit screen for this route, passing the current admission profile and role
 * along with view model handlers for edits.
 */
package app.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry

import app.feature.auth.AdmissionUiState
import app.feature.auth.AdmissionViewModel
import app.feature.profile.ProfileEditScreen

internal class ProfileEditRouteDestination(
    private val admissionViewModel: AdmissionViewModel,
    private val stateDelegate: State<AdmissionUiState>
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading the State here subscribes this composable, so any update to the admission state
        // redraws the screen.
        val state by stateDelegate
        // The handlers are remembered per view model, which keeps them stable across
        // recompositions.
        ProfileEditScreen(
            state.profile,
            state.role,
            remember(admissionViewModel) { admissionViewModel::onProfileAction },
            remember(admissionViewModel) { admissionViewModel::onRoleAction },
        )
    }
}
