package app.feature.call

import app.core.ui.PresentedError

/**
 * The video call screen's state: the voice call's fields, the conversation and the other user
 * (for a report), and the camera in use ("front" or "back").
 */
data class VideoCallUiState(
    val callId: Long? = null,
    val conversationId: Long? = null,
    val otherUserId: Long? = null,
    val otherNickname: String = "对方",
    val serverStatus: String = "joining",
    val mediaPhase: CallMediaPhase = CallMediaPhase.JOINING,
    val connectedAt: String? = null,
    val localDisplaySeconds: Long = 0,
    val muted: Boolean = false,
    val speakerEnabled: Boolean = true,
    val cameraFacing: String = "front",
    val boundaryNotice: String = "",
    val busy: Boolean = false,
    val error: PresentedError? = null,
)
