package app.feature.chat

import androidx.compose.ui.graphics.Color

/**
 * Internal, so usable anywhere in the module. Similar names hold slightly different values than
 * VeyaChatColors.
 */
internal object VeyaConversationColors {
    val Background = Color(0xFFF7F6F3)
    val Ink = Color(0xFF1D1B20)
    val InkSoft = Color(0xFF403A47)
    val Secondary = Color(0xFF77727B)
    val Tertiary = Color(0xFF9B959E)
    val Disabled = Color(0xFFC5C0C7)
    val Divider = Color(0xFFE9E5DF)
    val Primary = Color(0xFF6558E8)
    val PrimarySoft = Color(0xFFEEEAFE)
    val StatusSoft = Color(0xFFF0EEE9)
    val EndedAvatar = Color(0xFFE7E4E1)
    val ErrorSoft = Color(0xFFFFE8E6)
    val ErrorInk = Color(0xFF6D2730)
}
