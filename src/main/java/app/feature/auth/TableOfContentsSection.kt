/*
 * Renders the table of contents in the current language. It passes a callback that animates the
 * list to a chosen section in a new coroutine.
 */
package app.feature.auth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TableOfContentsSection(
    private val privacySections: List<PrivacySection>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val languageState: MutableState<PrivacyLanguage>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val language = languageState.value
        // The callback is remembered per scope and list state, so it stays the same across
        // recompositions. Section index 0 scrolls to list item 4, past the leading items.
        val scrollCallback: (Int) -> Unit = remember(scope, listState) {
            { index -> scope.launch { ScrollToSection(listState, index).scroll() } }
        }
        PrivacyTableOfContents(language, privacySections, scrollCallback)
    }
}
