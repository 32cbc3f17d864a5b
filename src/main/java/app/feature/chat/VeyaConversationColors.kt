/*
 * Holds a separate palette for conversation screens as Compose Color constants, with
 * lowerCamelCase names unlike VeyaChatColors. Each literal starts with 0xFF, so every color is
 * fully opaque.
 */
package app.feature.chat

import androidx.compose.ui.graphics.Color

internal object VeyaConversationColors {
    val background = Color(0xFFF7F6F3)
    val ink = Color(0xFF1D1B20)
    val inkSoft = Color(0xFF403A47)
    val secondary = Color(0xFF77727B)
    val tertiary = Color(0xFF9B959E)
    val disabled = Color(0xFFC5C0C7)
    val divider = Color(0xFFE9E5DF)
    val primary = Color(0xFF6558E8)
    val primarySoft = Color(0xFFEEEAFE)
    val statusSoft = Color(0xFFF0EEE9)
    val endedAvatar = Color(0xFFE7E4E1)
    val errorSoft = Color(0xFFFFE8E6)
    val errorInk = Color(0xFF6D2730)
}
