/*
 * Renders the paging error row, whose retry either loads more or refreshes, depending on whether a
 * next cursor is pending.
 */
package app.feature.male

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class AvailableWomenPagingErrorItem(
    private val state: AvailableWomenUiState,
    private val onAction: (AvailableWomenScreenAction) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Draws nothing when state has no error. The retry lambda is remembered with state as a
        // key, so its nextCursor check follows state changes.
        PagingError(
            error = state.error ?: return,
            onRetry = remember(state, onAction) {
                {
                    // Retry the next page if one is pending, otherwise reload from the start.
                    if (state.nextCursor != null) {
                        onAction(AvailableWomenScreenAction.LoadMore)
                    } else {
                        onAction(AvailableWomenScreenAction.Refresh)
                    }
                }
            },
        )
    }
}
