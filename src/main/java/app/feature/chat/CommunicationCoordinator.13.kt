package app.feature.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.CallViewData
import app.core.network.CommunicationRepository
import app.core.ui.PresentedError
import app.feature.call.AppVisibilityRegistry
import app.feature.call.CallConnectionTrace
import app.feature.call.CallContinuationGuard
import app.feature.call.CallForegroundLease
import app.feature.call.CallForegroundService
import app.feature.call.ManagedCallAdapter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommunicationCoordinator(application: Application) : AndroidViewModel(application) {
    internal val repository: CommunicationRepository = ApiCommunicationRepository(application, viewModelScope)
    internal val callAdapter: ManagedCallAdapter = ManagedCallAdapter(repository)
    internal val mutableState: MutableStateFlow<CommunicationUiState> = MutableStateFlow(CommunicationUiState())

    private var callPollingJob: Job? = null
    internal var activeCallView: CallViewData? = null
    internal var videoSnapshotCallId: Long? = null
    internal val preparedCallIds = mutableSetOf<Long>()
    internal val joinOwnership = CallForegroundLease()
    private val cleaningCallIds = mutableSetOf<Long>()
    private val continuation = CallContinuationGuard()
    internal var callReadFailure: Pair<Long, PresentedError>? = null

    internal suspend fun finishLocalCall(callId: Long) {
        continuation.current?.takeIf { it.incomingCallId == callId }?.token?.let(::clearContinuation)
        // add returns false while this call is already being cleaned up, so a nested or repeated
        // finish stops here. The continuation check above runs before this guard, so it is cleared
        // on every call.
        if (!cleaningCallIds.add(callId)) return
        CallForegroundService.finishRingback(callId)
        // Only a lease held for this call is released, using its own generation.
        joinOwnership.current?.takeIf { it.callId == callId }?.let { lease ->
            joinOwnership.release(lease.callId, lease.generation)
        }
        preparedCallIds -= callId
        if (activeCallView?.callId == callId) activeCallView = null
        if (videoSnapshotCallId == callId) stopVideoSnapshotModeration()
        // The finally block stops the foreground service and frees the call id even if leave
        // throws. The id is removed last, so a later finish for the same call can run again.
        try {
            callAdapter.leave(callId)
        } finally {
            CallForegroundService.stop(getApplication(), callId)
            cleaningCallIds -= callId
        }
    }

    private fun startCallPolling(callId: Long) {
        CallConnectionTrace.start(callId)
        // Cancels the previous poller so only one call is polled at a time.
        callPollingJob?.cancel()
        callPollingJob = viewModelScope.launch {
            pollCallState(callId = callId, coordinator = this@CommunicationCoordinator)
        }
    }

    private fun refreshCall(callId: Long) {
        CallConnectionTrace.mark(callId, "REFRESH", "fg=${AppVisibilityRegistry.foreground}")
        viewModelScope.launch {
            // On failure the error is stored with its call id, so a later recovery clears only
            // that call's error.
            when (val result = repository.call(callId)) {
                is ApiResult.Success -> applyCallView(result.data)
                is ApiResult.Failure -> handleFailure(result) { error ->
                    callReadFailure = callId to error
                    updateActiveCallError(error)
                }
            }
        }
    }

    // Drops the stored read error of this call from every call screen that still shows it.
    private fun clearRecoveredCallReadError(callId: Long) {
        val failure = callReadFailure ?: return
        if (failure.first != callId) return
        callReadFailure = null
        // A screen loses its error only when it shows this call and the same stored error. A newer
        // or different error stays.
        mutableState.update { current ->
            current.copy(
                callConfirm = current.callConfirm.takeIf { it.callId != callId || it.error != failure.second }
                    ?: current.callConfirm.copy(error = null),
                incomingCall = current.incomingCall.takeIf { it.callId != callId || it.error != failure.second }
                    ?: current.incomingCall.copy(error = null),
                voiceCall = current.voiceCall.takeIf { it.callId != callId || it.error != failure.second }
                    ?: current.voiceCall.copy(error = null),
                videoCall = current.videoCall.takeIf { it.callId != callId || it.error != failure.second }
                    ?: current.videoCall.copy(error = null),
            )
        }
    }
}
