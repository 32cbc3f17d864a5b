/*
 * Renders the back-button text. It shows the Chinese label when the shared language state is ZH
 * and the English label for any other language.
 */
package app.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class BackButtonLabel(private val languageState: MutableState<PrivacyLanguage>) {
    @Composable
    operator fun invoke(row: RowScope) {
        Text(text = if (languageState.value == PrivacyLanguage.ZH) "返回登录页" else "Back to Login", fontWeight = FontWeight.SemiBold)
    }
}
