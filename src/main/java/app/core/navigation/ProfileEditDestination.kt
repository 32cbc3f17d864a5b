/*
 * Renders the profile edit screen from the shared admission state and sends profile and role
 * actions to the admission view model.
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

internal class ProfileEditDestination(
    private val admissionViewModel: AdmissionViewModel,
    private val stateDelegate: State<AdmissionUiState>
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Reading the State through the delegate subscribes this composable, so each new admission
        // state recomposes the screen.
        val state by stateDelegate
        // Both handlers are remembered per view model, so recompositions pass the same references
        // until that instance changes.
        ProfileEditScreen(
            state.profile,
            state.role,
            remember(admissionViewModel) { admissionViewModel::onProfileAction },
            remember(admissionViewModel) { admissionViewModel::onRoleAction },
        )
    }
}
