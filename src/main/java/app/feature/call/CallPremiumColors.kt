/*
 * Defines one fixed palette of colors for call screens as singleton constants, usable only inside
 * this module's code.
 */
package app.feature.call

import androidx.compose.ui.graphics.Color

internal object CallPremiumColors {
    val background = Color(0xfff8f6f2)
    val surface = Color(0xfffffdf9)
    val ink = Color(0xff211d23)
    val secondary = Color(0xff817a82)
    val tertiary = Color(0xffaaa3aa)
    val primary = Color(0xff6255de)
    val primarySoft = Color(0xffece8ff)
    val errorSoft = Color(0xfffbedef)
}
