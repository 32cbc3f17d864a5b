/*
 * Renders the section at a lazy-list index. It looks the section up in items, so an index outside
 * items throws, then passes the index, section and current language to PrivacySectionBlock.
 */
package app.feature.auth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PrivacySectionContent(
    private val items: List<PrivacySection>,
    private val languageState: MutableState<PrivacyLanguage>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val section = items[index]
        PrivacySectionBlock(index, section, languageState.value)
    }
}
