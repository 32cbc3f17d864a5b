package app.feature.call

import androidx.compose.ui.graphics.Color

/**
 * Colors are packed ARGB; the leading ff byte makes each one fully opaque.
 */
internal object CallPremiumColors {
    val Background = Color(0xfff8f6f2)
    val Surface = Color(0xfffffdf9)
    val Ink = Color(0xff211d23)
    val Secondary = Color(0xff817a82)
    val Tertiary = Color(0xffaaa3aa)
    val Primary = Color(0xff6255de)
    val PrimarySoft = Color(0xffece8ff)
    val ErrorSoft = Color(0xfffbedef)
}
