package app.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Internal rather than private so other screens in this module can share the primary colour; the
 * warning colours stay local to this screen.
 */
internal val PrivacyPrimary = Color(0xFF6558E8)
private val PrivacyWarningSoft = Color(0xFFFFF4E4)
private val PrivacyWarningText = Color(0xFF7B5015)

// Shown when the server requires a privacy version that this app build does not contain.
@Composable
private fun UnsupportedPrivacyVersion(
    version: String,
    language: PrivacyLanguage,
    onBack: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = PrivacyWarningSoft,
            shape = RoundedCornerShape(16.dp),
        ) {
            Column(Modifier.padding(18.dp)) {
                // Any language other than ZH falls back to English here and in the texts below.
                Text(
                    if (language == PrivacyLanguage.ZH) "隐私政策版本已更新" else "Privacy Policy version updated",
                    color = PrivacyWarningText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // A blank version shows a "loading" placeholder instead of empty quotes, since the
                // required version may not have been read yet.
                Text(
                    if (language == PrivacyLanguage.ZH) {
                        "服务端要求的隐私版本“${version.ifBlank { "读取中" }}”尚未包含在当前 App 正文中。为避免展示旧政策后继续接受，请返回并刷新或更新 App。"
                    } else {
                        "The server requires Privacy Policy version “${version.ifBlank { "loading" }}”, which is not included in this app build. To avoid showing an outdated policy and accepting it, return and refresh or update the app."
                    },
                    modifier = Modifier.padding(top = 10.dp),
                    color = PrivacyWarningText,
                    fontSize = 13.sp,
                    lineHeight = 21.sp,
                )
            }
        }
        // The only action is going back, so this screen offers no way to accept a policy whose
        // text this build lacks.
        Button(
            onClick = onBack,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp)
                .height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = PrivacyPrimary,
            ),
        ) {
            Text(if (language == PrivacyLanguage.ZH) "返回登录页" else "Back to Login")
        }
    }
}
