/*
 * Shows the review status screen from the review part of the admission state and sends its actions
 * to the admission view model.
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
import app.feature.profile.ReviewStatusScreen

internal class ReviewStatusDestination(
    private val admissionViewModel: AdmissionViewModel,
    private val stateDelegate: State<AdmissionUiState>
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Reading through the delegate means each new admission state recomposes this screen with
        // the latest review.
        val state by stateDelegate
        // The review handler is remembered per view model, so recompositions pass the same
        // reference.
        ReviewStatusScreen(
            state.review,
            remember(admissionViewModel) { admissionViewModel::onReviewAction },
        )
    }
}
