/*
 * Closing lazy-list item of the privacy page. It shows a notice, which depends on the language,
 * saying that reading the page does not accept the policy. Below the notice is a full-width button
 * that calls onBack.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PrivacyNoticeItem(private val onBack: () -> Unit, private val languageState: MutableState<PrivacyLanguage>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Any language other than ZH falls back to the English notice, so a new language needs its
        // own branch here.
        val backNotice = if (languageState.value == PrivacyLanguage.ZH) {
            "阅读本页不会自动勾选同意。返回登录页后，由你主动决定是否同意《用户协议》和《隐私政策》。"
        } else {
            "Reading this page does not automatically accept the Privacy Policy. Return to login and make your own affirmative choice."
        }
        Text(
            text = backNotice,
            modifier = Modifier.padding(start = 0.dp, top = 2.dp, end = 0.dp, bottom = 14.dp),
            color = PrivacyTextTertiary, fontSize = 11.5.sp, lineHeight = 18.sp,
        )
        // The label comes from a fresh BackButtonLabel that shares this language state, so the
        // notice and the button text switch together.
        Button(
            onClick = onBack, modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PrivacyPrimary),
        ) { BackButtonLabel(languageState).invoke(this) }
    }
}
