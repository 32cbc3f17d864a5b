package app.feature.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.CommunicationRepository
import app.core.ui.GlobalErrorPresenter
import app.core.ui.PresentedError
import app.feature.call.CallConnectionTrace
import app.feature.call.CallContinuationGuard
import app.feature.call.CallForegroundLease
import app.feature.call.ManagedCallAdapter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part of the CommunicationCoordinator class: call hangup, error
// handling, teardown, and the nested companion and video snapshot attempt types.
// Members used here and declared elsewhere in the class:
//   private fun clearContinuation(token: String)
//   fun stopAllIncomingCallAlerts()
//   fun stopCallForSessionLoss()
//   suspend fun finishLocalCall(callId: Long)
//   private fun startCallPolling(callId: Long)
//   private fun stopVideoSnapshotModeration()
class CommunicationCoordinator(
    application: Application,
    internal val repository: CommunicationRepository,
    internal val chatAdapter: ManagedChatAdapter
) : AndroidViewModel(application) {
    internal val mutableState = MutableStateFlow(CommunicationUiState())
    internal val callAdapter = ManagedCallAdapter(application)
    internal val joinOwnership = CallForegroundLease()
    internal val endingCallIds = mutableSetOf<Long>()
    private val continuation = CallContinuationGuard()
    private var avatarLoadGeneration = 0L
    private var avatarLoadJob: Job? = null
    private var callPollingJob: Job? = null
    private var displayTickerJob: Job? = null
    private var managedSessionJob: Job? = null
    private var incomingCallReturnSnapshot: IncomingCallReturnSnapshot? = null

    private fun hangup(callId: Long) {
        CallConnectionTrace.stop(callId, "HANGUP")
        // A hangup already in progress for this call is ignored.
        if (!endingCallIds.add(callId)) {
            return
        }
        // The continuation is cleared only when it belongs to this incoming call; another call's
        // continuation is left alone.
        continuation.current
            ?.takeIf { it.incomingCallId == callId }
            ?.token
            ?.let { clearContinuation(it) }
        // The foreground lease is released only if this call holds it, passing its generation to
        // release.
        joinOwnership.current
            ?.takeIf { it.callId == callId }
            ?.let { joinOwnership.release(it.callId, it.generation) }
        viewModelScope.launch {
            // The local call is finished before the server is told, so local teardown happens even
            // when endCall fails.
            finishLocalCall(callId)
            when (val result = repository.endCall(callId)) {
                is ApiResult.Success -> startCallPolling(callId)
                is ApiResult.Failure -> {
                    // Only a failed end clears the mark, so a later hangup of the same call can
                    // run again; after success the id stays marked.
                    endingCallIds.remove(callId)
                    handleFailure(result) { updateActiveCallError(it) }
                }
            }
        }
    }

    internal fun updateActiveCallError(error: PresentedError) {
        // One error is written to every call screen, each also leaving its loading state, since
        // the failing step may belong to any of them.
        mutableState.update { state ->
            state.copy(
                callConfirm = state.callConfirm.copy(isLoading = false, error = error),
                incomingCall = state.incomingCall.copy(isLoading = false, error = error),
                voiceCall = state.voiceCall.copy(isLoading = false, error = error),
                videoCall = state.videoCall.copy(isLoading = false, error = error),
                callResult = state.callResult.copy(isLoading = false, error = error)
            )
        }
    }

    internal fun handleFailure(failure: ApiResult.Failure, update: (PresentedError) -> Unit) {
        // Session errors also stop the call, its jobs and loading and flag sessionExpired, but the
        // presented error is still delivered below.
        if (failure.errorCode in SESSION_ERRORS) {
            stopCallForSessionLoss()
            stopCallJobs()
            mutableState.update { state -> state.copy(isLoading = false, sessionExpired = true) }
        }
        update(GlobalErrorPresenter.present(failure))
    }

    private fun closeToAuthorizedHome() {
        stopAllIncomingCallAlerts()
        avatarLoadJob?.cancel()
        // The generation changes as well as the job being cancelled, so anything compared with the
        // earlier value no longer matches.
        avatarLoadGeneration += 1
        stopCallJobs()
        incomingCallReturnSnapshot = null
        // The whole UI state is reset except the role.
        mutableState.update { state -> CommunicationUiState(role = state.role) }
    }

    private fun stopCallJobs() {
        CallConnectionTrace.stopActive("JOBS_STOP")
        callPollingJob?.cancel()
        displayTickerJob?.cancel()
        stopVideoSnapshotModeration()
        callPollingJob = null
        displayTickerJob = null
    }

    override fun onCleared() {
        avatarLoadJob?.cancel()
        avatarLoadGeneration += 1
        stopCallForSessionLoss()
        stopCallJobs()
        managedSessionJob?.cancel()
        callAdapter.release()
        chatAdapter.release()
        // Adapters are released before the base class finishes clearing.
        super.onCleared()
    }

    companion object {
        val TERMINAL_CALL_STATUSES = setOf("ENDED", "DECLINED", "CANCELLED", "MISSED", "BUSY", "FAILED")
        val SESSION_ERRORS = setOf("AUTHENTICATION_REQUIRED", "AUTHENTICATION_FAILURE")
    }

    private data class VideoSnapshotAttempt(
        val immediateSnapshotToken: String? = null,
        val sessionFailure: Boolean = false
    )
}
