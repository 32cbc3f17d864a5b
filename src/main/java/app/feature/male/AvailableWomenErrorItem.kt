/*
 * Renders the full-screen error row, whose click sends Refresh through onAction.
 */
package app.feature.male

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class AvailableWomenErrorItem(
    private val state: AvailableWomenUiState,
    private val onAction: (AvailableWomenScreenAction) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // When state holds no error, the item returns early and draws nothing.
        FullStateError(
            e = state.error ?: return,
            onClick = remember(onAction) { { onAction(AvailableWomenScreenAction.Refresh) } },
        )
    }
}
