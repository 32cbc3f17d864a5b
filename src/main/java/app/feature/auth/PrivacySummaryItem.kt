/*
 * Lazy-list item that reads the shared language state when composed and renders PrivacySummary in
 * that language.
 */
package app.feature.auth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PrivacySummaryItem(private val languageState: MutableState<PrivacyLanguage>) {
    @Composable
    operator fun invoke(item: LazyItemScope) { PrivacySummary(languageState.value) }
}
