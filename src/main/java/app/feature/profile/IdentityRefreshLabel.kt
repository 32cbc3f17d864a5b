/*
 * Label for the identity refresh button, with in-progress text while state.identityLoading is true
 * and the color switched to VeyaQuiet while busy.
 */
package app.feature.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Label content for the identity refresh button in ProfileEditScreen */
internal class IdentityRefreshLabel(
    private val state: ProfileEditUiState,
    private val busy: Boolean
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Text and color read separate flags, so busy can grey the color while the idle text still
        // shows.
        Text(
            text = if (state.identityLoading) "正在更换..." else "换一个",
            color = if (busy) VeyaQuiet else VeyaViolet,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
