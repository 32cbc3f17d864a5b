/*
 * Lazy-list item that reads the shared language state when composed and passes it to
 * PrivacyAtGlance.
 */
package app.feature.auth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PrivacyAtGlanceItem(private val languageState: MutableState<PrivacyLanguage>) {
    @Composable
    operator fun invoke(item: LazyItemScope) { PrivacyAtGlance(languageState.value) }
}
