/*
 * Holds the back-button label as one shared lambda, so SettingsScaffold passes the same instance
 * on every recomposition.
 */
package app.core.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object SettingsScaffoldLabels {
  val backLabel: @Composable RowScope.() -> Unit = {
    Text(
      "‹", color = SettingsUiColors.TextPrimary, fontSize = 30.sp, lineHeight = 30.sp,
    )
  }
}
