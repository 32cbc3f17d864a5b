/*
 * Holds the fixed color palette for chat screens as Compose Color constants. They are read-only
 * vals on one internal object, so only code in this module can use them.
 */
package app.feature.chat

import androidx.compose.ui.graphics.Color

/**
 * Every value is ARGB with full alpha.
 */
internal object VeyaChatColors {
    val Background = Color(0xFFF8F6F2)
    val Surface = Color(0xFFFFFDF9)
    val Ink = Color(0xFF211D23)
    val Secondary = Color(0xFF817A82)
    val Tertiary = Color(0xFFAAA3AA)
    val Disabled = Color(0xFFC3BDC3)
    val Primary = Color(0xFF6255DE)
    val PrimarySoft = Color(0xFFECE8FF)
    val MyBubble = Color(0xFFE9E5FC)
    val Avatar = Color(0xFFEAE5F7)
    val AvatarInk = Color(0xFF574B9F)
    val Danger = Color(0xFFB64755)
    val ErrorSoft = Color(0xFFFBEDEF)
    val ReadOnly = Color(0xFFEEEAE5)
}
