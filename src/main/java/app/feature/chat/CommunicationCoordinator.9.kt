package app.feature.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.core.network.ApiResult
import app.core.network.CallQuoteData
import app.core.network.CommunicationRepository
import app.feature.call.CallContinuationGuard
import app.feature.call.CallContinuationPhase
import app.feature.call.CallForegroundService
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class CommunicationCoordinator @Inject constructor(
    application: Application,
    private val repository: CommunicationRepository
) : AndroidViewModel(application) {
    private var retainedQuote: CallQuoteData? = null
    internal val _state = MutableStateFlow(CommunicationUiState())
    private val continuation = CallContinuationGuard()

    /**
     * Resumes the pending call continuation for this token. Every suspending step is followed by a
     * matches check, because the guard can be cleared or taken by another token while awaiting. A
     * stale token then returns without touching state.
     */
    private suspend fun resumeCallContinuation(token: String) {
        // This local snapshot shadows the guard field, so the guard itself is always reached as
        // this.continuation below.
        val continuation = continuation.current ?: return
        if (continuation.token != token) return
        try {
            val preparation = repository.preparationContext()
            if (!this.continuation.matches(token)) return
            if (preparation is ApiResult.Failure) {
                abortContinuation(token)
                handleFailure(preparation) { error ->
                    _state.update { it.copy(callConfirm = it.callConfirm.copy(submitting = false, error = error)) }
                }
                return
            }
            val context = (preparation as ApiResult.Success).data
            if (!this.continuation.matches(token)) return
            // A different signed-in user, or any protocol other than 1, means the continuation no
            // longer belongs to this session.
            if (context.userId != continuation.userId || context.protocolVersion != 1) {
                stopCallForSessionLoss()
                return
            }
            continuation.incomingCallId?.let { callId ->
                val callResult = repository.call(callId)
                if (!this.continuation.matches(token)) return
                if (callResult is ApiResult.Failure) {
                    abortContinuation(token)
                    handleFailure(callResult) { error ->
                        _state.update { it.copy(callConfirm = it.callConfirm.copy(submitting = false, error = error)) }
                    }
                    return
                }
                val call = (callResult as ApiResult.Success).data
                if (!this.continuation.matches(token)) return
                // Any other status, such as a terminal one, only shows the call as it stands and
                // skips preparing it.
                if (call.status !in setOf("accepted", "joining", "connected")) {
                    clearContinuation(token)
                    applyCallView(call)
                    return
                }
                val preparation = repository.completePreparation(callId)
                if (!this.continuation.matches(token)) return
                if (preparation is ApiResult.Failure) {
                    abortContinuation(token)
                    handleFailure(preparation) { error ->
                        _state.update { it.copy(callConfirm = it.callConfirm.copy(submitting = false, error = error)) }
                    }
                    return
                }
                val invitation = (preparation as ApiResult.Success).data
                if (!this.continuation.matches(token)) return
                clearContinuation(token)
                if (invitation.status in setOf("accepted", "joining", "connected")) {
                    prepareManagedCall(callId, call.mediaType)
                } else {
                    refreshCall(callId)
                }
                return
            }
            val quote = retainedQuote ?: return
            // If the user left the confirm screen, or it now shows another conversation, the
            // retained quote no longer applies.
            if (_state.value.route != CommunicationRoute.CALL_CONFIRM ||
                _state.value.callConfirm.quote?.conversationId != quote.conversationId
            ) {
                clearContinuation(token)
                return
            }
            // Stays the retained quote unless that quote expires within 5 seconds. For example,
            // expiresAt 10:00:03 checked at 10:00:00 is refreshed.
            var activeQuote = quote
            // An unparsable expiry counts as expired, so the quote is refreshed.
            if (runCatching { Instant.parse(quote.expiresAt).isBefore(Instant.now().plusSeconds(5)) }.getOrDefault(true)) {
                val refresh = repository.createCallQuote(quote.conversationId, quote.callType)
                if (!this.continuation.matches(token)) return
                if (refresh is ApiResult.Failure) {
                    abortContinuation(token)
                    handleFailure(refresh) { error ->
                        _state.update { it.copy(callConfirm = it.callConfirm.copy(submitting = false, error = error)) }
                    }
                    return
                }
                if (!this.continuation.matches(token)) return
                val fresh = (refresh as ApiResult.Success).data
                // Changed terms stop the resume, so a call is never started at a price the user
                // has not confirmed.
                if (!sameCallFinancialTerms(quote, fresh)) {
                    clearContinuation(token)
                    _state.update {
                        it.copy(callConfirm = it.callConfirm.copy(
                            quote = fresh,
                            notice = "通话价格已更新，请确认新价格后发起。",
                            submitting = false
                        ))
                    }
                    return
                }
                activeQuote = fresh
            }
            CallForegroundService.prepareSystemOutgoing(getApplication(), token)
            if (!this.continuation.matches(token)) return
            // Only a move out of RESUMING may dispatch, so a continuation is started at most once
            // even if resumed twice.
            if (!this.continuation.move(
                    token,
                    setOf(CallContinuationPhase.RESUMING),
                    CallContinuationPhase.DISPATCHING
                )
            ) return
            CallForegroundService.beginOutgoingRingback(token)
            // The key comes from the token, so token "t1" gives "call-start-t1" on both attempts.
            val first = repository.startCall(activeQuote.quoteId, "call-start-$token")
            // A retryable failure is retried once with the same idempotency key.
            val result = if (first is ApiResult.Failure && first.retryable && this.continuation.matches(token)) {
                repository.startCall(activeQuote.quoteId, "call-start-$token")
            } else first
            // Ownership was lost while starting. A call created anyway is closed because nothing
            // will track it.
            if (!this.continuation.matches(token)) {
                if (result is ApiResult.Success) {
                    closeAbandonedOutgoing(result.data.callId, continuation.userId)
                }
                showCallStartFailure()
                return
            }
            // If the foreground service cannot bind the new call, the call is closed rather than
            // left open without a binding.
            if (
                result is ApiResult.Success &&
                !CallForegroundService.bindOutgoing(token, result.data.callId)
            ) {
                clearContinuation(token)
                closeAbandonedOutgoing(result.data.callId, continuation.userId)
                return
            }
            clearContinuation(token)
            when (result) {
                is ApiResult.Success -> {
                    _state.update {
                        it.copy(callConfirm = it.callConfirm.copy(
                            callId = result.data.callId,
                            quote = activeQuote,
                            status = result.data.status,
                            providerMode = result.data.providerMode,
                            notice = "邀请已发送，正在等待对方响应。",
                            submitting = false
                        ))
                    }
                    startCallPolling(result.data.callId)
                }
                is ApiResult.Failure -> {
                    // Stops the ringback begun before startCall, since no call was created.
                    CallForegroundService.cancelPendingRingback(token)
                    handleFailure(result) { error ->
                        _state.update { it.copy(callConfirm = it.callConfirm.copy(submitting = false, error = error)) }
                    }
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // Only the current owner aborts and reports the failure; a superseded run stays
            // silent.
            if (this.continuation.matches(token)) {
                abortContinuation(token)
                showCallStartFailure()
            }
        }
    }

    private companion object {
        val TERMINAL_CALL_STATUSES = setOf("declined", "missed", "canceled", "ended", "failed")
        val SESSION_ERRORS = setOf("unauthorized", "daily_password_required", "unsupported_client")
    }
}
