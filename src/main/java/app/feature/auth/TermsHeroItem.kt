/*
 * Renders the terms hero list item from the agreement version and the current language in the
 * shared state.
 */
package app.feature.auth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TermsHeroItem(
    private val agreementVersion: String,
    private val language: MutableState<TermsLanguage>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The language is read at composition time, so a change to the state recomposes the hero.
        TermsHero(language.value, agreementVersion)
    }
}
