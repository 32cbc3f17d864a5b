/*
 * Gathers the state of every settings-area screen into one immutable data class, so the whole area
 * is held as a single value and changed by copying it with new fields.
 */
package app.feature.settings

import app.feature.safety.SafetyActionUiState
import app.feature.support.BillingSupportUiState
import app.feature.wallet.LedgerUiState
import app.feature.wallet.WalletUiState

/**
 * With no arguments it starts inactive, with route and returnRoute both at SETTINGS,
 * sessionExpired false, and each nested state made by its own no-argument constructor.
 */
data class SettingsCoordinatorUiState(
    val active: Boolean = false,
    val route: SettingsRoute = SettingsRoute.SETTINGS,
    val returnRoute: SettingsRoute = SettingsRoute.SETTINGS,
    val wallet: WalletUiState = WalletUiState(),
    val ledger: LedgerUiState = LedgerUiState(),
    val settings: SettingsUiState = SettingsUiState(),
    val profileEdit: ProfileSettingsEditUiState = ProfileSettingsEditUiState(),
    val profilePhotos: ProfileDisplayPhotosUiState = ProfileDisplayPhotosUiState(),
    val blockedUsers: BlockedUsersUiState = BlockedUsersUiState(),
    val safety: SafetyActionUiState = SafetyActionUiState(),
    val support: BillingSupportUiState = BillingSupportUiState(),
    val sessionExpired: Boolean = false,
)
