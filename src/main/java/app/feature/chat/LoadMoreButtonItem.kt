/*
 * Shows the load-more control as a full-width TextButton that sends LoadMore when clicked. While
 * state.busy is true, the button is disabled and shows the loading label.
 */
package app.feature.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class LoadMoreButtonItem(
    private val state: ConversationListUiState,
    private val onAction: (ConversationListScreenAction) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A minimum height of 48dp keeps a standard touch target even for short text. The padding
        // adds 8dp above the button.
        val modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(top = 8.dp)
        TextButton(
            onClick = { onAction(ConversationListScreenAction.LoadMore) },
            modifier = modifier,
            enabled = !state.busy,
        ) {
            // The label and the enabled flag both come from state.busy. So a disabled button
            // always shows the loading text, and an enabled one shows the load-more text.
            Text(
                text = if (state.busy) "加载中…" else "加载更多",
                color = VeyaConversationColors.secondary,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
