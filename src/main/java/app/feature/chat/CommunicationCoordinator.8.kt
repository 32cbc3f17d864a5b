package app.feature.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.feature.call.CallContinuationGuard
import app.feature.call.CallContinuationPhase
import app.feature.call.CallForegroundService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommunicationCoordinator(application: Application) : AndroidViewModel(application) {
    internal val mutableState = MutableStateFlow(CommunicationUiState())
    private val continuation = CallContinuationGuard()

    // Handles the return from the notification settings screen: moves the pending call
    // continuation forward and resumes it in the view model scope.
    fun notificationSettingsReturned(token: String) {
        // When the guard refuses the move from SETTINGS to RESUMING, nothing below runs and the
        // settings request stays in state.
        if (!continuation.move(
                token,
                setOf(CallContinuationPhase.SETTINGS),
                CallContinuationPhase.RESUMING
            )
        ) return
        mutableState.update { it.copy(callNotificationSettingsRequested = null) }
        CallForegroundService.refreshNotificationIfAllowed()
        // The resume is launched only after the request is cleared and the notification refreshed.
        viewModelScope.launch {
            resumeCallContinuation(token)
        }
    }
}
