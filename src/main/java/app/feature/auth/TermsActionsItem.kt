/*
 * Renders the closing block of the terms page as a list item: a short note that reading the page
 * does not accept the terms, followed by a full-width button that calls onBack. Both texts read
 * the shared language state while composing, so a language change made elsewhere recomposes them
 * together.
 */
package app.feature.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class TermsActionsItem(
    private val onBack: () -> Unit,
    private val language: MutableState<TermsLanguage>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The ZH value picks the Chinese note. Every other language value falls back to the
        // English note.
        Text(
            text = if (language.value == TermsLanguage.ZH) {
                "阅读本页不会自动勾选同意。返回登录页后，由你主动决定是否同意。"
            } else {
                "Reading this page does not automatically accept the Terms. Return to login and make your own affirmative choice."
            },
            modifier = Modifier.padding(top = 2.dp, bottom = 14.dp),
            color = TermsTextTertiary,
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
        // The button only calls onBack. No consent is recorded or changed here.
        Button(
            onClick = onBack,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = TermsPrimary)
        ) {
            // The label uses the same ZH check, so it always matches the note above.
            Text(
                text = if (language.value == TermsLanguage.ZH) "返回登录页" else "Back to Login",
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
