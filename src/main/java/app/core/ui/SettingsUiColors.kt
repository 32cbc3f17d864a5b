/*
 * Fixed ARGB Compose colors for settings screens: neutral backgrounds, three text tones, a
 * divider, and primary, danger and success accents, each with a pale Soft variant.
 */
package app.core.ui

import androidx.compose.ui.graphics.Color

object SettingsUiColors {
  val Background = Color(0xFFF7F6F3)
  val Surface = Color(0xFFFFFFFF)
  val SurfaceSubtle = Color(0xFFF1F0ED)
  val TextPrimary = Color(0xFF18181B)
  val TextSecondary = Color(0xFF686870)
  val TextTertiary = Color(0xFF92929A)
  val Divider = Color(0xFFE6E4DF)
  val Primary = Color(0xFF6558E8)
  val PrimarySoft = Color(0xFFEEECFF)
  val Danger = Color(0xFFB93A48)
  val DangerSoft = Color(0xFFFCECEF)
  val Success = Color(0xFF1F7A55)
  val SuccessSoft = Color(0xFFEAF6F0)
}
