/*
 * Shared Compose Color constants for the call UI, grouped as voice background, avatar, control,
 * danger and on-dark text tones.
 */
package app.feature.call

import androidx.compose.ui.graphics.Color

object CallColors {
    val voiceTop = Color(0xFF3A304A)
    val voiceBottom = Color(0xFF211B2B)
    val avatar = Color(0xFFEAE5F7)
    val avatarInk = Color(0xFF574B9F)
    val control = Color(0x33FFFFFF)
    val danger = Color(0xFFE96868)
    val onDarkMuted = Color(0xFFD9D3DE)
    val onDarkFaint = Color(0xFFA9A1AE)
}
