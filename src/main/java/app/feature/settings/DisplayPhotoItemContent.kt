/*
 * Draws the photo card at the given index. Every card built here gets the same busy flag and
 * action callback, so all cards react to one state.
 */
package app.feature.settings

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyGridItemScope.DisplayPhotoItemContent(
    items: List<ProfileDisplayPhotoUiItem>,
    state: ProfileDisplayPhotosUiState,
    onAction: (ProfileDisplayPhotosScreenAction) -> Unit,
    index: Int
) {
    val item = items[index]
    DisplayPhotoCard(item, state.busy, onAction)
}
