package app.feature.male

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.core.network.AvailableWomanData

internal class AvailableWomenItemContent(
    private val items: List<Any?>,
    private val state: AvailableWomenUiState,
    private val onAction: (AvailableWomenScreenAction) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Each entry must be a list of AvailableWomanData; only the List part is checked at
        // runtime, not the element type.
        val row = items[index] as List<AvailableWomanData>
        WomanGridRow(
            women = row,
            coverPhotoBytes = state.coverPhotoBytes,
            coverPhotoFinished = state.coverPhotoFinished,
            onSelect = remember(onAction) { AvailableWomenSelectHandler(onAction) },
        )
    }
}
