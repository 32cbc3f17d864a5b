package app.feature.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PrivacySurface = Color(0xFFFFFFFF)

private val PrivacyText = Color(0xFF18181B)

private val PrivacyTextTertiary = Color(0xFF92929A)

private val PrivacyPrimarySoft = Color(0xFFEEECFF)

@Composable
private fun PrivacySummary(language: PrivacyLanguage) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = PrivacyPrimarySoft,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp, bottom = 20.dp),
    ) {
        // Every language other than ZH gets the English text.
        Text(
            text = if (language == PrivacyLanguage.ZH) {
                "隐私摘要：我们只处理提供账号、匹配、通信、计费、安全和客服所需的数据；当前不把身份证/人脸作为注册必收项。阅读或同意隐私政策不等于对所有可选处理“一揽子同意”。"
            } else {
                "Privacy summary: Veya processes data needed for accounts, matching, communications, billing, safety, and support. Government ID/facial data are not current registration requirements. Reading or accepting this notice is not blanket consent to every optional processing activity."
            },
            color = Color(0xFF4F4A72),
            fontSize = 12.sp,
            lineHeight = 19.sp,
            modifier = Modifier.padding(15.dp),
        )
    }
}

/**
 * Lists the sections as tappable rows.
 */
@Composable
private fun PrivacyTableOfContents(
    language: PrivacyLanguage,
    sections: List<PrivacySection>,
    onSectionClick: (Int) -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = PrivacySurface,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 24.dp),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            Text(
                text = if (language == PrivacyLanguage.ZH) "目录 · 点击跳转" else "Contents · Tap to jump",
                color = PrivacyTextTertiary,
                fontSize = 11.sp,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
            )
            // A divider precedes every row, so one sits under the header and none follows the last
            // row. An empty list shows only the header.
            sections.forEachIndexed { index, section ->
                HorizontalDivider(
                    color = Color(0xFFF0EEEB),
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSectionClick(index) }
                        .padding(horizontal = 4.dp, vertical = 10.dp),
                ) {
                    // Shows index + 1 padded to two digits: index 0 gives "01" and index 11 gives
                    // "12". padStart never truncates, so index 99 gives "100".
                    Text(
                        text = (index + 1).toString().padStart(2, '0'),
                        color = PrivacyTextTertiary,
                        fontSize = 9.sp,
                        modifier = Modifier.padding(end = 10.dp),
                    )
                    // The title follows the same ZH-or-English rule as the summary.
                    Text(
                        text = if (language == PrivacyLanguage.ZH) section.zhTitle else section.enTitle,
                        color = PrivacyText,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        }
    }
}
