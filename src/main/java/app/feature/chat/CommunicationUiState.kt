package app.feature.chat

import app.feature.call.CallConfirmUiState
import app.feature.call.CallMediaPreparationUiState
import app.feature.call.CallNotificationGuidanceUiState
import app.feature.call.CallResultUiState
import app.feature.call.IncomingCallUiState
import app.feature.call.VideoCallUiState
import app.feature.call.VoiceCallUiState

/**
 * 对话模块的 UI 状态总装配体。
 */
data class CommunicationUiState(
    val active: Boolean = false,
    val role: String = "",
    val route: CommunicationRoute = CommunicationRoute.CONVERSATIONS,
    val conversations: ConversationListUiState = ConversationListUiState(),
    val chat: ChatUiState = ChatUiState(),
    val callConfirm: CallConfirmUiState = CallConfirmUiState(),
    val incomingCall: IncomingCallUiState = IncomingCallUiState(),
    val voiceCall: VoiceCallUiState = VoiceCallUiState(),
    val videoCall: VideoCallUiState = VideoCallUiState(),
    val callResult: CallResultUiState = CallResultUiState(),
    val sessionExpired: Boolean = false,
    val notificationGuidance: CallNotificationGuidanceUiState? = null,
    val mediaPreparation: CallMediaPreparationUiState? = null,
)
