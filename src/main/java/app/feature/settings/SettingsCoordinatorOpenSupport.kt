package app.feature.settings

import app.feature.support.BillingSupportUiState
import kotlinx.coroutines.flow.update

suspend fun SettingsCoordinator.openSupport(orderId: Long?, callId: Long?) {
    // If both ids are set, callId decides both reference and targetId.
    mutableState.update {
        it.copy(
            active = true,
            route = SettingsRoute.SUPPORT,
            previousRoute = when (it.route) {
                // Only wallet and ledger are kept as return routes; any other route maps to
                // settings.
                SettingsRoute.WALLET -> SettingsRoute.WALLET
                SettingsRoute.LEDGER -> SettingsRoute.LEDGER
                else -> SettingsRoute.SETTINGS
            },
            supportState = BillingSupportUiState(
                kind = if (orderId == null && callId == null) "home" else "records",
                reference = if (callId == null) "recharge_dispute" else "call_billing_dispute",
                targetId = callId ?: orderId,
            ),
            hasError = false,
        )
    }
    // The home view, opened with neither id, loads no records.
    if (orderId != null || callId != null) {
        loadSupportItems(reset = true)
    }
}
