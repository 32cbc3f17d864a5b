package app.feature.chat

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.pm.PackageManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.ui.GlobalErrorPresenter
import app.feature.call.CallContinuationGuard
import app.feature.call.CallContinuationPhase
import app.feature.call.CallForegroundService
import app.feature.call.CallMediaPreparationUiState
import app.feature.call.CallNotificationAccess
import app.feature.call.CallNotificationGuidanceUiState
import app.feature.call.DailyCallNotificationPrompt
import app.feature.call.readCallNotificationAccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// This file shows part 7 of 17 of the CommunicationCoordinator class. This part handles
// starting a pending call's media preparation, the notification guidance offer, and the
// user's choices to continue without notifications or to open notification settings.
// Members used here but declared in other parts:
//   private suspend fun resumeCallContinuation(token: String)
//   private fun abortContinuation(token: String)
//   private fun showCallStartFailure()
//   private fun updateMediaPermissionError(callId: Long, mediaType: String)
//   internal fun updateActiveCallError(error: PresentedError)
class CommunicationCoordinator(
    application: Application,
    internal val mutableState: MutableStateFlow<CommunicationUiState>,
    private val continuation: CallContinuationGuard,
    private val dailyNotificationPrompt: DailyCallNotificationPrompt
) : AndroidViewModel(application) {
    private var retainedPromptDay: String? = null
    private suspend fun beginMediaPreparation(
        token: String,
        mediaType: String,
        alreadyWaiting: Boolean
    ) {
        if (!continuation.matches(token)) return
        // With alreadyWaiting the phase is already WAITING_MEDIA, which finishMediaPreparation
        // requires. Otherwise CHECKING must move there first.
        if (!alreadyWaiting && !continuation.move(
                token,
                setOf(CallContinuationPhase.CHECKING),
                CallContinuationPhase.WAITING_MEDIA
            )
        ) return
        val application = getApplication<Application>()
        val micGranted = application.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // For a non-video call this is always true, so only the microphone is required.
        val cameraGranted = mediaType != "video" ||
            application.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (micGranted && cameraGranted) {
            finishMediaPreparation(token, mediaType)
            return
        }
        // Missing permissions: let the UI request them and report back.
        mutableState.update {
            it.copy(
                mediaPreparation = CallMediaPreparationUiState(
                    token = token,
                    mediaType = mediaType
                )
            )
        }
    }
    fun onCallMediaPreparationResult(token: String, granted: Boolean) {
        val preparation = mutableState.value.mediaPreparation ?: return
        // Ignore a result for an older preparation or a continuation that is no longer current.
        if (preparation.token != token || !continuation.matches(token)) return
        mutableState.update { it.copy(mediaPreparation = null) }
        if (!granted) {
            // The id is read before abortContinuation, so it is kept whatever the abort does to
            // current.
            val incomingCallId = continuation.current?.incomingCallId
            abortContinuation(token)
            if (incomingCallId != null) {
                updateMediaPermissionError(incomingCallId, preparation.mediaType)
                return
            }
            updateActiveCallError(
                GlobalErrorPresenter.present(
                    ApiResult.Failure(
                        "CLIENT_MEDIA_PERMISSION_DENIED",
                        "通话需要麦克风权限，视频还需要摄像头权限。请允许后重试。",
                        null,
                        null,
                        false
                    )
                )
            )
            return
        }
        // The callback is not suspending, so the rest runs in viewModelScope.
        viewModelScope.launch { finishMediaPreparation(token, preparation.mediaType) }
    }
    private suspend fun finishMediaPreparation(token: String, mediaType: String) {
        // This move claims the token. A repeated permission result or a second caller fails the
        // move, so the service is started at most once per continuation.
        if (!continuation.move(token, setOf(CallContinuationPhase.WAITING_MEDIA), CallContinuationPhase.STARTING_SERVICE)) return
        val current = continuation.current ?: return
        try {
            if (current.incomingCallId == null) {
                CallForegroundService.prepareOutgoing(getApplication(), token, mediaType)
            } else {
                CallForegroundService.ensureStarted(getApplication(), current.incomingCallId, mediaType)
            }
        } catch (error: CancellationException) {
            if (continuation.matches(token)) abortContinuation(token)
            throw error
        } catch (error: Exception) {
            // A failure after replacement is dropped silently because the newer continuation owns
            // the UI.
            if (!continuation.matches(token)) return
            abortContinuation(token)
            showCallStartFailure()
            return
        }
        try {
            // The continuation was replaced while the service started; undo the start.
            if (!continuation.matches(token)) {
                if (current.incomingCallId == null) {
                    CallForegroundService.cancelPending(getApplication(), token)
                } else {
                    CallForegroundService.stop(getApplication(), current.incomingCallId)
                }
                return
            }
            // Going back to CHECKING is required because offerNotificationGuidance only moves from
            // CHECKING to PROMPT or RESUMING.
            if (!continuation.move(token, setOf(CallContinuationPhase.STARTING_SERVICE), CallContinuationPhase.CHECKING)) return
            offerNotificationGuidance(token)
        } catch (error: CancellationException) {
            if (continuation.matches(token)) abortContinuation(token)
            throw error
        } catch (error: Exception) {
            if (!continuation.matches(token)) return
            abortContinuation(token)
            showCallStartFailure()
        }
    }
    private suspend fun offerNotificationGuidance(token: String) {
        val current = continuation.current ?: return
        if (current.token != token) return
        val retainedDay = retainedPromptDay ?: return
        val manager = getApplication<Application>().getSystemService(NotificationManager::class.java)
        val enabled = readCallNotificationAccess(manager) ==
            CallNotificationAccess.AVAILABLE
        val shouldOffer = withContext(Dispatchers.IO) {
            dailyNotificationPrompt.claim(current.userId, enabled, retainedDay)
        }
        // claim ran on the IO dispatcher, so the token is checked again before touching state.
        if (!continuation.matches(token)) return
        if (shouldOffer) {
            if (continuation.move(token, setOf(CallContinuationPhase.CHECKING), CallContinuationPhase.PROMPT)) {
                mutableState.update {
                    it.copy(
                        notificationGuidance = CallNotificationGuidanceUiState(token)
                    )
                }
            }
            return
        }
        if (!continuation.move(token, setOf(CallContinuationPhase.CHECKING), CallContinuationPhase.RESUMING)) return
        resumeCallContinuation(token)
    }
    fun continueWithoutNotification(token: String) {
        // Only valid from PROMPT. A repeated tap fails the move and does nothing.
        if (!continuation.move(
                token,
                setOf(CallContinuationPhase.PROMPT),
                CallContinuationPhase.RESUMING
            )
        ) return
        mutableState.update { it.copy(notificationGuidance = null) }
        viewModelScope.launch { resumeCallContinuation(token) }
    }
    fun openNotificationSettings(token: String): Boolean {
        // Returns false when not in PROMPT, so the caller must not open settings then.
        if (!continuation.move(
                token,
                setOf(CallContinuationPhase.PROMPT),
                CallContinuationPhase.SETTINGS
            )
        ) return false
        // Guidance stays visible with the flag set to false while the user is in settings.
        mutableState.update { it.copy(notificationGuidance = CallNotificationGuidanceUiState(token, false)) }
        return true
    }
}
