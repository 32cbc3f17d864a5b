package app.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PrivacyText = Color(0xFF18181B)
private val PrivacyDivider = Color(0xFFE6E4DF)

// Draws one numbered privacy section: title, body text and a divider beneath it.
@Composable
private fun PrivacySectionBlock(
    index: Int,
    section: PrivacySection,
    language: PrivacyLanguage,
) {
    Column(
        modifier = Modifier.padding(bottom = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The index is zero-based and shown plus one, so index 0 reads "1."; any language other
        // than ZH shows the English title.
        Text(
            text = "${index + 1}. ${if (language == PrivacyLanguage.ZH) section.zhTitle else section.enTitle}",
            color = PrivacyText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 24.sp,
        )
        // Same rule as the title: only ZH picks the Chinese body, every other language gets
        // English.
        Text(
            text = if (language == PrivacyLanguage.ZH) section.zhBody else section.enBody,
            modifier = Modifier.padding(top = 10.dp),
            color = Color(0xFF49484F),
            fontSize = 13.5.sp,
            lineHeight = 23.sp,
        )

        // The column's 22dp bottom padding mirrors this 22dp top padding, centring the divider
        // between sections.
        HorizontalDivider(
            modifier = Modifier.padding(top = 22.dp),
            color = PrivacyDivider,
        )
    }
}
