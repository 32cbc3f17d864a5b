/*
 * Immutable snapshot of the incoming-call screen. Every field has a default, so an empty
 * constructor gives an audio call in ringing status with zero coin amounts and no error.
 */
package app.feature.call

import app.core.ui.PresentedError

data class IncomingCallUiState(
    val callId: Long? = null,
    val conversationId: Long? = null,
    val callerId: Long? = null,
    val callerNickname: String = "对方",
    val mediaType: String = "audio",
    val serverStatus: String = "ringing",
    val providerMode: String = "dev_mock",
    val boundaryNotice: String = "",
    val busy: Boolean = false,
    val error: PresentedError? = null,
    val currentRole: String = "",
    val coinsPerMinute: Long = 0L,
    val billingUnitSec: Int = 10,
    val unitCoins: Long = 0L,
    val payerAvailableBalance: Long? = null,
    val payerConfirmationRequired: Boolean = false,
)
