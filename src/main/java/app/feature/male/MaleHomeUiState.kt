/*
 * Immutable screen state with nullable balances, a count, a busy flag and optional info or error
 * messages.
 */
package app.feature.male

import app.core.ui.PresentedError

data class MaleHomeUiState(
    val availableBalance: Long? = null,
    val reservedBalance: Long? = null,
    val availableWomenCount: Int = 0,
    val priceVersion: String? = null,
    val busy: Boolean = false,
    val infoMessage: String? = null,
    val error: PresentedError? = null,
)
