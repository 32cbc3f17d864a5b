/*
 * Holds the display state of a finished call, with defaults describing an ended audio call with
 * zero connected time and no coins charged.
 */
package app.feature.call

import app.core.ui.PresentedError

data class CallResultUiState(
    val callId: Long? = null,
    val conversationId: Long? = null,
    val mediaType: String = "audio",
    val serverStatus: String = "ended",
    val connectedSeconds: Long = 0,
    val chargedCoins: Long = 0,
    val payerAvailableBalance: Long? = null,
    val endedAt: String? = null,
    val endReason: String? = null,
    val ledgerBoundaryMessage: String? = null,
    val busy: Boolean = false,
    val error: PresentedError? = null,
)
