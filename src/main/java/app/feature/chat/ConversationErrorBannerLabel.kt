/*
 * Draws a given label string as bold text in the conversation error ink colour, for use inside a
 * Row.
 */
package app.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class ConversationErrorBannerLabel(private val label: String) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The label is shown exactly as given, with no formatting.
        Text(
            text = label,
            color = VeyaConversationColors.errorInk,
            fontWeight = FontWeight.Bold,
        )
    }
}
