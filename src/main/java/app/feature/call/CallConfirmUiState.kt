/*
 * Immutable state for the call confirmation screen, with defaults on every field so an empty
 * instance can be shown before any quote or call id exists.
 */
package app.feature.call

import app.core.network.CallQuoteData
import app.core.ui.PresentedError

data class CallConfirmUiState(
    val conversationId: Long? = null,
    val otherNickname: String = "对方",
    val callType: String = "audio",
    val quote: CallQuoteData? = null,
    val callId: Long? = null,
    val serverStatus: String? = null,
    val providerMode: String = "dev_mock",
    val infoMessage: String? = null,
    val busy: Boolean = false,
    val error: PresentedError? = null,
    val role: String = ""
)
