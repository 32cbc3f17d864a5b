/*
 * Shows an error's recovery label as tinted text in a row.
 */
package app.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.core.ui.PresentedError

@Composable
internal fun RowScope.LoginErrorBannerLabel(error: PresentedError) {
  // A null label yields an empty Text.
  Text(error.recoveryLabel.orEmpty(), color = VeyaPrimary)
}
