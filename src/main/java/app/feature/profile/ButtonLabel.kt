/*
 * Composable label for a text button in the profile editor that draws the given text in VeyaViolet
 * at 12 sp, with no busy or state handling.
 */
package app.feature.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Label content for a text button in ProfileEditScreen */
internal class ButtonLabel(
    private val label: String
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            text = label,
            color = VeyaViolet,
            fontSize = 12.sp,
        )
    }
}
