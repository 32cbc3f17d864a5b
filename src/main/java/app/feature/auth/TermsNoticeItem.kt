/*
 * Renders the terms notice list item in whatever language the shared state currently holds.
 */
package app.feature.auth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TermsNoticeItem(
    private val language: MutableState<TermsLanguage>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TermsNotice(language.value)
    }
}
