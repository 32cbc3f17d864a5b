package app.feature.wallet

import androidx.compose.ui.graphics.Color

/**
 * How the wallet shows one recharge state.
 */
internal data class StatusPresentation(
    val icon: String,
    val title: String,
    val subtitle: String,
    val iconBackground: Color,
)
