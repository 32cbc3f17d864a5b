package app.feature.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.CallQuoteData
import app.core.network.CommunicationRepository
import app.feature.call.CallContinuationGuard
import app.feature.call.CallForegroundService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val PREP_RENEWAL_INTERVAL_MS = 20_000L

class CommunicationCoordinator(
    application: Application,
    private val repository: CommunicationRepository,
) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(CommunicationUiState())

    private val continuation = CallContinuationGuard()

    private var preparationHeartbeat: Job? = null

    private var retainedQuote: CallQuoteData? = null

    private var retainedPromptDay: String? = null

    // Keeps the outgoing preparation alive while the continuation token is still held.
    private fun startPreparationHeartbeat(token: String, callId: Long) {
        val scope = viewModelScope
        // Only one renewal loop runs at a time.
        preparationHeartbeat?.cancel()
        preparationHeartbeat = scope.launch {
            while (isActive && continuation.matches(token)) {
                val renewed = repository.renewPreparation(callId)
                // The token may have been cleared or replaced while the renewal was in flight, so
                // a stale result must not act on the current continuation.
                if (!continuation.matches(token)) return@launch
                when (renewed) {
                    is ApiResult.Success -> if (renewed.data.status !in setOf("accepted", "joining", "connected")) {
                        clearContinuation(token)
                        refreshCall(callId)
                    }
                    is ApiResult.Failure -> if (renewed.errorCode in SESSION_ERRORS) {
                        handleFailure(renewed) { error ->
                            _state.update { it.copy(callConfirm = it.callConfirm.copy(errorMessage = error.message)) }
                        }
                        // A session error stops renewing but leaves the continuation in place.
                        return@launch
                    }
                }
                delay(PREP_RENEWAL_INTERVAL_MS)
            }
        }
    }

    private fun abortContinuation(token: String) {
        // Read the incoming call id before clearing, since clearing drops the current entry;
        // outgoing continuations have none and are not hung up.
        val callId = continuation.current?.takeIf { it.token == token }?.incomingCallId
        clearContinuation(token)
        callId?.let { hangup(it) }
    }

    private fun clearContinuation(token: String) {
        // clear() returns false for a token that no longer matches, so a late caller cannot tear
        // down a newer continuation's heartbeat or state.
        if (!continuation.clear(token)) return
        CallForegroundService.cancelPending(getApplication(), token)
        preparationHeartbeat?.cancel()
        preparationHeartbeat = null
        retainedQuote = null
        retainedPromptDay = null
        _state.update {
            it.copy(
                callConfirm = it.callConfirm.copy(submitting = false),
                incomingCall = it.incomingCall.copy(busy = false),
            )
        }
    }

    fun cancelOutgoingPreparation(token: String) {
        val current = continuation.current
        // Only an outgoing preparation (no incoming call id) holding this exact token is
        // cancelled.
        if (current == null || current.token != token || current.incomingCallId != null) return
        clearContinuation(current.token)
        _state.update {
            it.copy(
                callConfirm = it.callConfirm.copy(
                    quote = null,
                    errorMessage = "\u5df2\u53d6\u6d88\u672c\u6b21\u547c\u53eb\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u65b0\u53d1\u8d77\u3002",
                    submitting = false,
                ),
            )
        }
    }

    private suspend fun closeAbandonedOutgoing(callId: Long, expectedUserId: Long) {
        when (val context = repository.preparationContext()) {
            is ApiResult.Success -> if (context.data.userId == expectedUserId) {
                repository.endCall(callId)
            }
            is ApiResult.Failure -> Unit
        }
    }

}
