/*
 * Holds the home screen's immutable state; defaults start offline, with no conversation,
 * restriction, error or pending work.
 */
package app.feature.female

import app.core.ui.PresentedError

data class FemaleHomeUiState(
    val presenceStatus: String = "offline",
    val activeConversationId: Long? = null,
    val restrictionStatus: String? = null,
    val presenceVersion: Long = 0,
    val nextHeartbeatAt: String? = null,
    val lastOfferResult: String? = null,
    val busy: Boolean = false,
    val error: PresentedError? = null
)
