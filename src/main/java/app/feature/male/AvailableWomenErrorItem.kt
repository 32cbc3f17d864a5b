package app.feature.male

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class AvailableWomenErrorItem(
    private val state: AvailableWomenUiState,
    private val onAction: (AvailableWomenScreenAction) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The message is passed straight from state.error, and Refresh is the only recovery
        // offered.
        FullStateError(
            message = state.error,
            onRefresh = remember(onAction) { { onAction(AvailableWomenScreenAction.Refresh) } },
        )
    }
}
