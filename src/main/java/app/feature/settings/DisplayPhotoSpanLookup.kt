/*
 * Adapts an item-based span function to the grid's scope-and-index form. It looks up items[index]
 * and calls span with the given scope as receiver.
 */
package app.feature.settings

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class DisplayPhotoSpanLookup(
    private val span: LazyGridItemSpanScope.(item: Any) -> GridItemSpan,
    private val items: List<ProfileDisplayPhotoUiItem>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        columns: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan = span(columns, items[index])
}
