/*
 * Renders the table of contents as a list item and wires each entry tap to an animated scroll of
 * the shared list to that section's position. The click handler is remembered and launches the
 * scroll in the given coroutine scope, so tapping never blocks composition.
 */
package app.feature.auth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TermsTableOfContentsItem(
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val language: MutableState<TermsLanguage>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Keyed on the scope and the list state, so the same handler survives recompositions and
        // is rebuilt only when either changes. For example, section 0 scrolls to list position 3.
        val onSectionClick = remember(coroutineScope, listState) {
            { index: Int ->
                coroutineScope.launch {
                    // Section items follow three leading list items
                    listState.animateScrollToItem(index + 3)
                }
                // Discards the Job returned by launch so the handler returns Unit.
                Unit
            }
        }
        TermsTableOfContents(language.value, onSectionClick)
    }
}
