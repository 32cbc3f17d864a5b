/*
 * Immutable form state for a safety action against another user. It is copied to change fields,
 * and busy and error track the pending request.
 */
package app.feature.safety

import app.core.ui.PresentedError

/**
 * Each id is nullable, and the evidence message ids stay as one raw string.
 */
data class SafetyActionUiState(
    val targetUserId: Long? = null,
    val conversationId: Long? = null,
    val callSessionId: Long? = null,
    val reportId: Long? = null,
    val actionType: String = "report",
    val reasonCode: String = "harassment",
    val description: String = "",
    val evidenceMessageIds: String = "",
    val confirmationToken: String = "",
    val resultMessage: String? = null,
    val busy: Boolean = false,
    val error: PresentedError? = null,
    val targetDisplayName: String = "对方",
)
