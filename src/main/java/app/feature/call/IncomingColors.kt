/*
 * Holds a fixed palette of Compose colours as read-only properties of one object, so every use
 * reads the same values and none changes with the theme.
 */
package app.feature.call

import androidx.compose.ui.graphics.Color

/**
 * Opaque ARGB colours, all with alpha 0xFF.
 */
internal object IncomingColors {
    val background = Color(0xFFF8F6F2)
    val surface = Color(0xFFFFFDF9)
    val ink = Color(0xFF211D23)
    val secondary = Color(0xFF817A82)
    val tertiary = Color(0xFFAAA3AA)
    val primary = Color(0xFF6255DE)
    val primarySoft = Color(0xFFECE8FF)
    val avatar = Color(0xFFEAE5F7)
    val avatarInk = Color(0xFF574B9F)
    val errorSoft = Color(0xFFFBEDEF)
}
