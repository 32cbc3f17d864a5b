/*
 * Holds the voice call screen's state as one immutable snapshot, whose defaults describe a call
 * that is still joining.
 */
package app.feature.call

import app.core.ui.PresentedError

/**
 * callId and connectedAt default to null until a value is supplied.
 */
data class VoiceCallUiState(
    val callId: Long? = null,
    val otherNickname: String = "对方",
    val serverStatus: String = "joining",
    val mediaPhase: CallMediaPhase = CallMediaPhase.JOINING,
    val connectedAt: String? = null,
    val localDisplaySeconds: Long = 0,
    val muted: Boolean = false,
    val speakerEnabled: Boolean = false,
    val boundaryNotice: String = "",
    val busy: Boolean = false,
    val error: PresentedError? = null,
)
