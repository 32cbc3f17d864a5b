package app.feature.chat

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.CommunicationRepository
import app.feature.call.AppVisibilityRegistry
import app.feature.call.CallContinuationGuard
import app.feature.call.CallForegroundService
import app.feature.call.IncomingCallNotificationCenter
import app.feature.call.IncomingCallUiState
import app.feature.call.ManagedCallAdapter
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class CommunicationCoordinator @Inject constructor(
    mediaManager: MediaManager,
    application: Application
) : AndroidViewModel(application) {
    private val repository = CommunicationRepository()
    private val chatAdapter: ManagedChatAdapter = ChatAdapterFactory.create(mediaManager)
    private val callAdapter: ManagedCallAdapter = CallAdapterFactory.create()
    val callSurface: SharedCallSurface = callAdapter.surface
    private val _state = MutableStateFlow(CommunicationUiState(providerMode = chatAdapter.providerMode, callBoundaryNotice = callAdapter.boundaryNotice))
    val state: StateFlow<CommunicationUiState> = _state
    private val continuation = CallContinuationGuard(application)
    private var incomingAlertWatchJob: Job? = null
    private var incomingAlertWatchCallId: Long? = null
    private var incomingAlertLookupCallId: Long? = null
    private var incomingAlertLookupEpoch = 0L
    private var incomingCallReturnSnapshot: IncomingCallReturnSnapshot? = null
    private var continuationRequestBusy = false
    private fun openIncomingCall(callId: Long, fromNotification: Boolean) {
        if (callId <= 0L || IncomingCallNotificationCenter.isDismissed(callId)) return
        // No incoming screen is shown while a continuation exists or is being requested, while a
        // call screen is open, or while the service holds a different call. The notification is
        // cancelled so it does not linger.
        if (continuation.current != null || continuationRequestBusy || _state.value.route in setOf(CommunicationRoute.VOICE_CALL, CommunicationRoute.VIDEO_CALL) ||
            (CallForegroundService.currentCallId != null && CallForegroundService.currentCallId != callId)) {
            IncomingCallNotificationCenter.cancel(getApplication<Application>().applicationContext, callId)
            return
        }
        // Each lookup takes a new epoch. Only the result whose epoch is still current may change
        // state, so a slower earlier request cannot overwrite a newer one.
        val lookupEpoch = ++incomingAlertLookupEpoch
        incomingAlertLookupCallId = callId
        val role = _state.value.role
        val arrivedFromBackground = fromNotification || !AppVisibilityRegistry.foreground
        val snapshot = incomingCallReturnSnapshot
        // The snapshot is kept per call id. Reopening the same call can only raise
        // arrivedFromBackground to true, never clear it, and it keeps the active and route values
        // captured at the first open for the later restore.
        incomingCallReturnSnapshot = if (snapshot?.callId == callId) {
            if (arrivedFromBackground && !snapshot.arrivedFromBackground) snapshot.copy(arrivedFromBackground = true) else snapshot
        } else {
            IncomingCallReturnSnapshot(callId, arrivedFromBackground, _state.value.active, _state.value.route)
        }
        viewModelScope.launch {
            when (val result = repository.call(callId)) {
                is ApiResult.Success -> {
                    // A newer lookup or a role change makes this result stale.
                    if (lookupEpoch != incomingAlertLookupEpoch || _state.value.role != role) return@launch
                    // These checks repeat the gate above because the state may have changed while
                    // the request was suspended.
                    if (continuation.current != null || continuationRequestBusy) return@launch
                    if (CallForegroundService.currentCallId != null && CallForegroundService.currentCallId != callId) return@launch
                    if (_state.value.route in setOf(CommunicationRoute.VOICE_CALL, CommunicationRoute.VIDEO_CALL)) return@launch
                    // This is cleared only after the stale checks pass, so a stale result never
                    // clears a newer lookup's id.
                    incomingAlertLookupCallId = null
                    val call = result.data
                    if (call.callId != callId) return@launch
                    // Any status other than created or ringing means the call is no longer
                    // ringing. The screen is restored only if it still shows this call.
                    if (call.status !in setOf("created", "ringing")) {
                        stopIncomingCallAlert(callId)
                        val incoming = _state.value.incomingCall
                        if (incoming.callId == callId && _state.value.route == CommunicationRoute.INCOMING_CALL) {
                            restoreAfterIncomingCallTermination(callId)
                        }
                        return@launch
                    }
                    // The receiver role comes from whether the callee is the payer. The screen
                    // opens only when the current role matches it.
                    val receiverRole = if (call.calleeId == call.payerId) "male" else "female"
                    if (_state.value.role != receiverRole) return@launch
                    _state.update {
                        it.copy(
                            active = true,
                            route = CommunicationRoute.INCOMING_CALL,
                            incomingCall = IncomingCallUiState(
                                callId = call.callId,
                                conversationId = call.conversationId,
                                callerId = call.callerId,
                                callerNickname = call.callerNickname,
                                mediaType = call.mediaType,
                                status = call.status,
                                providerMode = chatAdapter.providerMode,
                                boundaryNotice = callAdapter.boundaryNotice,
                                role = receiverRole,
                                coinsPerMinute = call.coinsPerMinute,
                                billingUnitSec = call.billingUnitSec,
                                unitCoins = call.unitCoins,
                                payerAvailableBalance = call.payerAvailableBalance,
                                payerConfirmationRequired = call.payerConfirmationRequired
                            )
                        )
                    }
                    IncomingCallNotificationCenter.publishOnlineSignal(getApplication<Application>().applicationContext, callId)
                    startIncomingCallAlertWatch(callId, receiverRole)
                }
                is ApiResult.Failure -> {
                    if (lookupEpoch != incomingAlertLookupEpoch || _state.value.role != role) return@launch
                    incomingAlertLookupCallId = null
                    handleFailure(result) { message ->
                        _state.update { it.copy(incomingCall = it.incomingCall.copy(busy = false, error = message)) }
                    }
                }
            }
        }
    }

    fun openIncomingCallFromLaunch(callId: Long, fromNotification: Boolean) {
        if (callId > 0L) openIncomingCall(callId, fromNotification)
    }

    // Polls the call every 2 s while it rings; after 30 s the alert is stopped.
    private fun startIncomingCallAlertWatch(callId: Long, role: String) {
        // Repeat requests for the call already being watched are ignored. A different call
        // replaces the previous watch.
        if (incomingAlertWatchCallId == callId && incomingAlertWatchJob?.isActive == true) return
        incomingAlertWatchJob?.cancel()
        incomingAlertWatchCallId = callId
        incomingAlertWatchJob = viewModelScope.launch {
            val started = SystemClock.elapsedRealtime()
            while (true) {
                // Comparing the watched id ends this loop once a newer watch has taken over, even
                // if its cancel has not yet landed.
                if (!isActive || incomingAlertWatchCallId != callId) return@launch
                delay(2_000)
                val activeContinuation = continuation.current
                if (activeContinuation?.incomingCallId == callId || continuationRequestBusy) {
                    stopIncomingCallAlert(callId)
                    return@launch
                }
                // Elapsed time is measured after each delay. With instant requests, lookups run at
                // 2, 4 … 28 s and the loop breaks at 30 s.
                val elapsed = SystemClock.elapsedRealtime() - started
                if (elapsed >= 30_000L) break
                when (val result = repository.call(callId)) {
                    is ApiResult.Success -> {
                        // The job or role may have changed during the request.
                        if (!isActive || incomingAlertWatchCallId != callId || _state.value.role != role) return@launch
                        if (result.data.status !in setOf("created", "ringing")) {
                            stopIncomingCallAlert(callId)
                            val incoming = _state.value.incomingCall
                            if (incoming.callId == callId && _state.value.route == CommunicationRoute.INCOMING_CALL &&
                                continuation.current?.incomingCallId != callId) restoreAfterIncomingCallTermination(callId)
                            return@launch
                        }
                    }
                    is ApiResult.Failure -> {
                        if (!isActive || incomingAlertWatchCallId != callId || _state.value.role != role) return@launch
                        // Only session errors end the watch. Other failures are retried on the
                        // next tick.
                        if (result.errorCode in SESSION_ERRORS) {
                            stopIncomingCallAlert(callId)
                            handleFailure(result) {}
                            return@launch
                        }
                    }
                }
            }
            // This is reached only by the 30 s timeout.
            stopIncomingCallAlert(callId)
            val incoming = _state.value.incomingCall
            if (incoming.callId == callId && _state.value.route == CommunicationRoute.INCOMING_CALL) restoreAfterIncomingCallTermination(callId)
        }
    }

}
