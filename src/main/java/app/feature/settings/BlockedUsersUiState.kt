/*
 * Screen state for the paged list of blocked users.
 */
package app.feature.settings

import app.core.network.BlockedUserData
import app.core.ui.PresentedError

/**
 * Starts with an empty list and a null nextCursor.
 */
data class BlockedUsersUiState(
    val items: List<BlockedUserData> = emptyList(),
    val busy: Boolean = false,
    val nextCursor: Long? = null,
    val feedback: String? = null,
    val error: PresentedError? = null,
)
