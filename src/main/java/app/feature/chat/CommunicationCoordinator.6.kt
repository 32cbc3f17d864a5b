package app.feature.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.CallQuoteData
import app.core.network.CommunicationRepository
import app.feature.call.CallContinuationGuard
import app.feature.call.CallContinuationPhase
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommunicationCoordinator(
	application: Application,
	internal val repository: CommunicationRepository,
) : AndroidViewModel(application) {
	private var continuationEpoch = 0L
	private var continuationRequestBusy = false
	private var retainedPromptDay: String? = null
	private var retainedQuote: CallQuoteData? = null
	internal val mutableState = MutableStateFlow(CommunicationUiState())
	private val continuation = CallContinuationGuard()

	// Starts the continuation of an outgoing call (from the confirm quote) or accepts an incoming one.
	private fun beginCallContinuation(incoming: Boolean) {
		val state = mutableState.value
		// Only one continuation may run at a time, whether an earlier request is still in flight
		// or a continuation is already active.
		if (continuationRequestBusy || continuation.current != null) return
		if (incoming && state.incomingCall.busy) return
		if (!incoming && (state.callConfirm.busy || state.callConfirm.callId != null)) return
		// Incoming needs a call id and outgoing needs a quote. Without one it returns before any
		// busy flag is set.
		val callId = if (incoming) state.incomingCall.callId ?: return else null
		val quote = if (incoming) null else state.callConfirm.quote ?: return
		continuationRequestBusy = true
		val epoch = continuationEpoch
		// This compare-and-set loop sets busy on one side without overwriting concurrent updates
		// to other state fields.
		while (true) {
			val current = mutableState.value
			val nextIncoming = if (incoming) current.incomingCall.copy(busy = true, error = null) else current.incomingCall
			val nextConfirm = if (incoming) current.callConfirm else current.callConfirm.copy(busy = true, error = null)
			if (mutableState.compareAndSet(
					current,
					current.copy(incomingCall = nextIncoming, callConfirm = nextConfirm),
				)
			) {
				break
			}
		}
		viewModelScope.launch {
			var token: String? = null
			try {
				when (val context = repository.preparationContext()) {
					is ApiResult.Success -> {
						// If the epoch changed while preparationContext was suspended, the result
						// is dropped.
						if (epoch != continuationEpoch) return@launch
						val metadata = context.data
						// A failed check throws, and the catch below turns that into a call-start
						// failure.
						check(metadata.protocolVersion == 1 && metadata.userId > 0L)
						token = UUID.randomUUID().toString()
						continuation.begin(token!!, metadata.userId, callId)
						retainedQuote = quote
						retainedPromptDay = metadata.notificationPromptDay
						if (callId == null) {
							beginMediaPreparation(token!!, requireNotNull(quote).callType)
							return@launch
						}
						var accept = repository.acceptPreparation(callId, "call-accept-$token")
						// Retries once, and only for retryable failures, reusing the same key
						// built from the token.
						if (accept is ApiResult.Failure && accept.retryable) accept = repository.acceptPreparation(callId, "call-accept-$token")
						// The continuation may have been cleared or replaced during the accept
						// request.
						if (!continuation.matches(token!!)) return@launch
						when (accept) {
							is ApiResult.Success -> {
								val response = accept.data
								if (response.status !in setOf("accepted", "joining", "connected")) {
									clearContinuation(token!!)
									refreshCall(callId)
									return@launch
								}
								continuation.move(
									token!!,
									expected = setOf(CallContinuationPhase.CHECKING),
									next = CallContinuationPhase.WAITING_MEDIA,
								)
								clearIncomingCallReturnSnapshot(callId)
								startPreparationHeartbeat(token!!, callId)
								startCallPolling(callId)
								// The media type comes from the state captured before launch, not
								// the current state.
								beginMediaPreparation(token!!, state.incomingCall.mediaType, alreadyWaiting = true)
								val call = repository.call(callId)
								if (!continuation.matches(token!!)) return@launch
								when (call) {
									is ApiResult.Success -> if (continuation.matches(token!!)) applyCallView(call.data)
									is ApiResult.Failure -> handleFailure(call) { error ->
										mutableState.update { it.copy(incomingCall = it.incomingCall.copy(busy = false, error = error)) }
									}
								}
							}
							is ApiResult.Failure -> {
								clearContinuation(token!!)
								handleFailure(accept) { error ->
									mutableState.update { it.copy(incomingCall = it.incomingCall.copy(busy = false, error = error)) }
								}
							}
						}
					}
					is ApiResult.Failure -> handleFailure(context) { error ->
						mutableState.update {
							it.copy(
								callConfirm = it.callConfirm.copy(busy = false, error = error),
								incomingCall = it.incomingCall.copy(busy = false, error = error),
							)
						}
					}
				}
			} catch (exception: CancellationException) {
				// Cancellation is rethrown so it is never reported as a start failure.
				throw exception
			} catch (_: Exception) {
				// A null token means the failure happened before begin, so there is nothing to
				// abort.
				if (epoch == continuationEpoch && (token == null || continuation.matches(token!!))) {
					token?.let(::abortContinuation)
					showCallStartFailure()
				}
			} finally {
				// The flag is released only if no newer epoch has taken over.
				if (epoch == continuationEpoch) continuationRequestBusy = false
			}
		}
	}
}
