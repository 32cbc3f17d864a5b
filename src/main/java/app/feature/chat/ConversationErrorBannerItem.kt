/*
 * Shows the conversation error banner as one lazy-list item, followed by a 12dp gap. The banner's
 * refresh callback sends the Refresh action to the screen's action handler.
 */
package app.feature.chat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.core.ui.PresentedError

internal class ConversationErrorBannerItem(
    private val error: PresentedError?,
    private val state: ConversationListUiState,
    private val onAction: (ConversationListScreenAction) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The banner gets the busy flag from the shared list state. A null error is passed through
        // unchanged, so ConversationErrorBanner decides what a null error shows.
        ConversationErrorBanner(
            error = error,
            busy = state.busy,
            onRefresh = { onAction(ConversationListScreenAction.Refresh) },
        )
        // Adds a fixed 12dp gap after the banner.
        Spacer(Modifier.height(12.dp))
    }
}
