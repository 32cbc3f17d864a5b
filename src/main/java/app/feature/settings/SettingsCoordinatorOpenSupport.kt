/*
 * Opens the support page, saves the route to go back to, and fills the support state from an
 * optional order or call id. It loads the records only when one of those ids is given.
 */
package app.feature.settings

import app.feature.support.BillingSupportUiState
import kotlinx.coroutines.flow.update

internal fun SettingsCoordinator.openSupportPage(orderId: Long?, callId: Long?) {
    // If both ids are set, callId decides both the issue type and the preferred reference.
    mutableState.update {
        it.copy(
            active = true,
            route = SettingsRoute.SUPPORT,
            returnRoute = when (it.route) {
                SettingsRoute.WALLET -> SettingsRoute.WALLET
                SettingsRoute.LEDGER -> SettingsRoute.LEDGER
                else -> SettingsRoute.SETTINGS
            },
            support = BillingSupportUiState(
                page = if (orderId == null && callId == null) "home" else "records",
                issueType = if (callId == null) "recharge_dispute" else "call_billing_dispute",
                preferredReferenceId = callId ?: orderId,
            ),
        )
    }
    // With neither id set the page stays on "home", so nothing is loaded.
    if (orderId != null || callId != null) {
        loadSupportItems(reset = true)
    }
}
