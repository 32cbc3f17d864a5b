package app.feature.wallet

import androidx.compose.ui.graphics.Color

/**
 * File-private, so only code in this file can create or read it.
 */
private data class StatusPresentation(
    val icon: String,
    val title: String,
    val subtitle: String,
    val iconBackground: Color,
)
