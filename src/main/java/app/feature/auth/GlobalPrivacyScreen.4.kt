package app.feature.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PrivacyText = Color(0xFF18181B)

// Top bar with a back button, the centered title and a ZH/EN language switch.
@Composable
private fun PrivacyTopBar(
    language: PrivacyLanguage,
    onLanguageChange: (PrivacyLanguage) -> Unit,
    onBack: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(58.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 48dp box gives the small glyph a Material-sized touch target. Matching lineHeight to
        // fontSize keeps the tall glyph from adding vertical space.
        Box(
            modifier = Modifier.size(48.dp).clickable(onClick = onBack),
            contentAlignment = Alignment.Center
        ) { Text("‹", color = PrivacyText, fontSize = 30.sp, lineHeight = 30.sp) }
        // weight(1f) fills the width between the back box and the switch, so the title centers in
        // that leftover span, not on the whole bar, because the two sides differ in width.
        Text(
            text = if (language == PrivacyLanguage.ZH) "隐私政策" else "Privacy",
            modifier = Modifier.weight(1f),
            color = PrivacyText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFEDEAE6)) {
            Row(modifier = Modifier.padding(3.dp), verticalAlignment = Alignment.Top) {
                // Tapping the already-selected language still calls onLanguageChange with the same
                // value.
                PrivacyLanguageButton("中文", language == PrivacyLanguage.ZH) { onLanguageChange(PrivacyLanguage.ZH) }
                PrivacyLanguageButton("EN", language == PrivacyLanguage.EN) { onLanguageChange(PrivacyLanguage.EN) }
            }
        }
    }
}
