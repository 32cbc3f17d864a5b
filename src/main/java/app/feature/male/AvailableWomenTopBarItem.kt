/*
 * Renders the top bar row with the busy flag, sending Back or Refresh through onAction. Each
 * callback is remembered per onAction so it stays stable across recompositions.
 */
package app.feature.male

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class AvailableWomenTopBarItem(
    private val state: AvailableWomenUiState,
    private val onAction: (AvailableWomenScreenAction) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        WomenTopBar(
            busy = state.busy,
            onBack = remember(onAction) { { onAction(AvailableWomenScreenAction.Back) } },
            onRefresh = remember(onAction) { { onAction(AvailableWomenScreenAction.Refresh) } },
        )
    }
}
