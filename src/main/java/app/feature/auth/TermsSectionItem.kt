/*
 * Renders one terms section as a list item, looking it up by index and passing the current
 * language from the shared state.
 */
package app.feature.auth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TermsSectionItem(
    private val items: List<TermsSection>,
    private val languageState: MutableState<TermsLanguage>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            // The index must be within items, or the lookup throws.
            val section = items[index]
            TermsSectionBlock(index, section, languageState.value)
        }
}
