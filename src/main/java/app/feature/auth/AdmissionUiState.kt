/*
 * Keeps one immutable snapshot of the admission flow: the active route plus a separate sub-state
 * for each screen.
 */
package app.feature.auth

import app.core.network.CapabilitiesData
import app.feature.profile.ProfileEditUiState
import app.feature.profile.ReviewStatusUiState

data class AdmissionUiState(
    val route: AdmissionRoute = AdmissionRoute.LOADING,
    val agreement: AgreementUiState = AgreementUiState(busy = true),
    val login: LoginUiState = LoginUiState(),
    val role: RoleSelectionUiState = RoleSelectionUiState(),
    val profile: ProfileEditUiState = ProfileEditUiState(),
    val review: ReviewStatusUiState = ReviewStatusUiState(),
    val restrictionReason: String? = null,
    val authorizedCapabilities: CapabilitiesData? = null,
)
