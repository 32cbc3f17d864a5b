/*
 * Renders the empty-state row. Its click sends Refresh through onAction, and the callback is
 * remembered per onAction so it stays stable across recompositions.
 */
package app.feature.male

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class AvailableWomenEmptyItem(
    private val onAction: (AvailableWomenScreenAction) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        FullStateEmpty(
            onClick = remember(onAction) { { onAction(AvailableWomenScreenAction.Refresh) } },
        )
    }
}
