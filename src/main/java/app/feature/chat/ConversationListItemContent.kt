/*
 * Shows one conversation row of the lazy list, chosen by index from the shared items list,
 * followed by an inset divider. Tapping the row sends OpenConversation with that item's
 * conversationId.
 */
package app.feature.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.core.network.ConversationListItemData

internal class ConversationListItemContent(
    private val items: List<ConversationListItemData>,
    private val state: ConversationListUiState,
    private val onAction: (ConversationListScreenAction) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // i must be a valid index into items, or this line throws.
        val data = items[i]
        // Rows are disabled whenever state.busy is true, so no conversation can be opened then.
        ConversationRow(
            data = data,
            enabled = !state.busy,
            onClick = { onAction(ConversationListScreenAction.OpenConversation(data.conversationId)) },
        )
        // The divider starts 68dp in from the start edge instead of spanning the full width.
        HorizontalDivider(
            modifier = Modifier.padding(start = 68.dp),
            color = VeyaConversationColors.divider,
        )
    }
}
