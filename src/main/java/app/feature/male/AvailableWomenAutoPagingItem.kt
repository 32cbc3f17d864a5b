/*
 * Renders the auto-paging loader row of the women list. It passes the busy flag and a load-more
 * callback that sends LoadMore through onAction.
 */
package app.feature.male

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class AvailableWomenAutoPagingItem(
    private val state: AvailableWomenUiState,
    private val onAction: (AvailableWomenScreenAction) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        AutoPagingLoader(
            busy = state.busy,
            onLoadMore = remember(onAction) { { onAction(AvailableWomenScreenAction.LoadMore) } },
        )
    }
}
