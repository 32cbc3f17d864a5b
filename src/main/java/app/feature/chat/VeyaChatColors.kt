package app.feature.chat

import androidx.compose.ui.graphics.Color

/**
 * Every value is ARGB with full alpha.
 */
internal object VeyaChatColors {
    val background = Color(0xFFF8F6F2)
    val surface = Color(0xFFFFFDF9)
    val ink = Color(0xFF211D23)
    val secondary = Color(0xFF817A82)
    val tertiary = Color(0xFFAAA3AA)
    val disabled = Color(0xFFC3BDC3)
    val primary = Color(0xFF6255DE)
    val primarySoft = Color(0xFFECE8FF)
    val myBubble = Color(0xFFE9E5FC)
    val avatar = Color(0xFFEAE5F7)
    val avatarInk = Color(0xFF574B9F)
    val danger = Color(0xFFB64755)
    val errorSoft = Color(0xFFFBEDEF)
    val readOnly = Color(0xFFEEEAE5)
}
