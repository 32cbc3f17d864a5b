package app.feature.call

import androidx.compose.ui.graphics.Color

object CallColors {
    /**
     * Colors are ARGB hex. The top byte is alpha, so 0xFF is opaque.
     */
    val VoiceTop = Color(0xFF3A304A)
    val VoiceBottom = Color(0xFF211B2B)
    val Avatar = Color(0xFFEAE5F7)
    val AvatarInk = Color(0xFF574B9F)
    /**
     * 0x33 alpha is about 20%, so this is a translucent white.
     */
    val Control = Color(0x33FFFFFF)
    val Danger = Color(0xFFE96868)
    val OnDarkMuted = Color(0xFFD9D3DE)
    val OnDarkFaint = Color(0xFFA9A1AE)
}
