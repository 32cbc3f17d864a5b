/*
 * Holds the conversation list screen's immutable state: loaded items, a next-page cursor, role,
 * provider mode (default "dev_mock"), notice text, busy flag and an optional error.
 */
package app.feature.chat

import app.core.network.ConversationListItemData
import app.core.ui.PresentedError

data class ConversationListUiState(
    val role: String = "",
    val items: List<ConversationListItemData> = emptyList(),
    val nextCursor: String? = null,
    val providerMode: String = "dev_mock",
    val boundaryNotice: String = "",
    val busy: Boolean = false,
    val error: PresentedError? = null,
)
