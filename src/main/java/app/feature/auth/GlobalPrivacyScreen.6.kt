package app.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PrivacySurface = Color(0xFFFFFFFF)

private val PrivacyText = Color(0xFF18181B)

private val PrivacyTextSecondary = Color(0xFF686870)

@Composable
internal fun PrivacyAtGlance(
    language: PrivacyLanguage,
) {
    // Any language other than ZH gets the English cards.
    val isChinese = language == PrivacyLanguage.ZH
    // Each pair is title to body. Both lists hold four entries, so the loop below draws two rows
    // of two.
    val items =
        if (isChinese) {
            listOf(
                "18+ Only" to "微遇仅面向成年用户。",
                "按需权限" to "相机/麦克风只在音视频功能时使用。",
                "通信服务商" to "Tencent IM + TRTC 单独披露。",
                "你的权利" to "查阅、更正、删除、撤回同意、注销等。",
            )
        } else {
            listOf(
                "18+ Only" to "Veya is for adults only.",
                "Just-in-time" to "Camera/mic are used for call features.",
                "Providers" to "Tencent IM + TRTC are disclosed.",
                "Your rights" to "Access, correct, delete, withdraw, and more.",
            )
        }

    Column(
        modifier =
            Modifier
                .padding(top = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Two cards per row
        for (i in items.indices step 2) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight is only available inside RowScope, so it is built here and passed in.
                // Equal weights split the row width evenly after the 8dp gap.
                PrivacyMiniCard(
                    modifier = Modifier.weight(1f),
                    title = items[i].first,
                    body = items[i].second,
                )
                // items[i + 1] is read without a bounds check, so the list must have an even
                // length. An odd count throws IndexOutOfBoundsException on the last row.
                PrivacyMiniCard(
                    modifier = Modifier.weight(1f),
                    title = items[i + 1].first,
                    body = items[i + 1].second,
                )
            }
        }
    }
}

@Composable
private fun PrivacyMiniCard(
    modifier: Modifier,
    title: String,
    body: String,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = PrivacySurface,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
        ) {
            Text(
                text = title,
                color = PrivacyText,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
            // The 16sp line height keeps 10.5sp body text readable when it wraps in a narrow
            // half-width card.
            Text(
                text = body,
                color = PrivacyTextSecondary,
                fontSize = 10.5.sp,
                lineHeight = 16.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
