package app.feature.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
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
private val PrivacyTextTertiary = Color(0xFF92929A)
private val PrivacyPrimary = Color(0xFF6558E8)

@Composable
private fun PrivacyLanguageButton(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // An unselected button has a transparent surface, so only the selected one stands out as a
    // white chip on its background.
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = if (selected) PrivacySurface else Color.Transparent,
        modifier = Modifier.height(36.dp).clickable(onClick = onClick)
    ) {
        Box(
            Modifier.padding(horizontal = 9.dp),
            contentAlignment = Alignment.Center
        ) {
            // Selection is shown by both colour and weight, not by colour alone.
            Text(
                text,
                color = if (selected) PrivacyPrimary else PrivacyTextSecondary,
                fontSize = 11.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}

@Composable
private fun PrivacyHero(
    language: PrivacyLanguage,
    policyVersion: String
) {
    Column {
        // This eyebrow label stays the same in every language.
        Text(
            text = "VEYA · GLOBAL PRIVACY",
            color = PrivacyPrimary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.8.sp
        )
        // Only ZH gets Chinese text; every other PrivacyLanguage falls back to English.
        Text(
            text = if (language == PrivacyLanguage.ZH) {
                "微遇全球隐私政策"
            } else {
                "Veya Global Privacy Policy"
            },
            color = PrivacyText,
            fontSize = 27.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 34.sp,
            modifier = Modifier.padding(top = 8.dp)
        )
        // The effective date shown depends on the policy version
        val effectiveDate = when (policyVersion) {
            "dev-mvp-v2" -> if (language == PrivacyLanguage.ZH) "2026-09-28" else "September 28, 2026"
            else -> if (language == PrivacyLanguage.ZH) "2026-08-18" else "August 18, 2026"
        }
        // Any policyVersion other than the one matched above falls through to the default date, so
        // an unrecognised version still shows a date; the version string itself is printed as
        // given.
        Text(
            text = if (language == PrivacyLanguage.ZH) {
                "隐私版本：$policyVersion\n更新 / 生效日期：$effectiveDate"
            } else {
                "Privacy Version: $policyVersion\nUpdated / Effective: $effectiveDate"
            },
            color = PrivacyTextTertiary,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}
