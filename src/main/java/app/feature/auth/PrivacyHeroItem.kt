/*
 * Lazy-list item that renders PrivacyHero with the current shared language and the privacy version
 * fixed at construction.
 */
package app.feature.auth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PrivacyHeroItem(private val privacyVersion: String, private val languageState: MutableState<PrivacyLanguage>) {
    @Composable
    operator fun invoke(item: LazyItemScope) { PrivacyHero(languageState.value, privacyVersion) }
}
