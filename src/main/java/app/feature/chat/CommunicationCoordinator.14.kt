package app.feature.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.CallViewData
import app.feature.call.AppVisibilityRegistry
import app.feature.call.CallConnectionTrace
import app.feature.call.CallForegroundService
import app.feature.call.CallMediaPhase
import app.feature.call.CallResultUiState
import app.feature.call.CallServicePhase
import app.feature.call.VideoSnapshotSamplingMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.update

class CommunicationCoordinator(application: Application) : AndroidViewModel(application) {

    private var incomingCallReturnSnapshot: IncomingCallReturnSnapshot? = null
    internal var activeCallView: CallViewData? = null
    internal var videoSnapshotGeneration = 0L
    private val immediateSnapshotJobs = mutableMapOf<String, Job>()
    private val reportedCallEndRequests = mutableSetOf<String>()
    private val consumedImmediateSnapshotTokens = mutableSetOf<String>()
    private val reportEndJobs = mutableListOf<Job>()

    internal fun applyCallView(call: CallViewData) {
        clearRecoveredCallReadError(call.callId)
        // Terminal statuses clear the active view, which makes snapshot checks fail for ended
        // calls.
        activeCallView = call.takeIf { it.status !in TERMINAL_CALL_STATUSES }
        CallConnectionTrace.mark(call.callId, "APPLY_VIEW", "status=${call.status} fg=${AppVisibilityRegistry.foreground}")
        if (call.status in TERMINAL_CALL_STATUSES) {
            CallConnectionTrace.stop(call.callId, "TERMINAL")
            // The continuation is cleared only when it belongs to this call.
            continuation.current?.takeIf { it.incomingCallId == call.callId }?.token?.let(::clearContinuation)
            val returnSnapshot = incomingCallReturnSnapshot
            // While the incoming-call screen still shows this call, restoring replaces all of the
            // normal end handling below.
            if (returnSnapshot?.callId == call.callId && mutableState.value.route == CommunicationRoute.INCOMING_CALL) {
                restoreAfterIncomingCallTermination(call.callId)
                return
            }
            stopCallJobs()
            endingCallIds.remove(call.callId)
            // Local teardown runs asynchronously, and routing does not wait for it.
            viewModelScope.launch { finishLocalCall(call.callId) }
            // Any role other than "male" returns to the conversation instead of the result screen.
            if (mutableState.value.role != "male") {
                openConversation(call.conversationId, "female")
            } else {
                mutableState.update {
                    it.copy(
                        route = CommunicationRoute.CALL_RESULT,
                        callResult = CallResultUiState(
                            callId = call.callId,
                            conversationId = call.conversationId,
                            mediaType = call.mediaType,
                            status = call.status,
                            connectedSeconds = call.connectedSeconds,
                            chargedCoins = call.chargedCoins,
                            payerAvailableBalance = call.payerAvailableBalance,
                            endedAt = call.endedAt,
                            endReason = call.endReason
                        )
                    )
                }
            }
        } else {
            // Calls that are prepared or already accepted, joining or connected get service, join
            // and media handling. Other statuses only update the confirm or incoming screens.
            if (call.callId in preparedCallIds || call.status in setOf("accepted", "joining", "connected")) {
                CallConnectionTrace.mark(call.callId, "NOTIFY_BEFORE", "fg=${AppVisibilityRegistry.foreground}")
                CallForegroundService.updatePhase(
                    call.callId,
                    if (call.status == "connected") CallServicePhase.CONNECTED else CallServicePhase.CONNECTING
                )
                CallConnectionTrace.mark(call.callId, "NOTIFY_AFTER", "ready=${CallForegroundService.isReadyFor(call.callId)} preparing=${continuation.current?.incomingCallId == call.callId}")
                if (call.status == "connected") {
                    CallConnectionTrace.stop(call.callId, "CONNECTED")
                }
                // Join only when no incoming-call continuation holds this call and the service is ready.
                if (continuation.current?.incomingCallId != call.callId && CallForegroundService.isReadyFor(call.callId)) {
                    CallConnectionTrace.mark(call.callId, "JOIN_DISPATCH", "")
                    viewModelScope.launch {
                        prepareManagedCall(call.callId, call.mediaType)
                    }
                }
                if (call.mediaType == "video") {
                    mutableState.update {
                        it.copy(
                            route = CommunicationRoute.VIDEO_CALL,
                            videoCall = it.videoCall.copy(
                                callId = call.callId,
                                conversationId = call.conversationId,
                                callCounterpartUserId = callCounterpartUserId(it, call),
                                callCounterpartNickname = callCounterpartNickname(it, call),
                                serverStatus = call.status,
                                mediaPhase = if (it.videoCall.callId == call.callId) {
                                    it.videoCall.mediaPhase
                                } else {
                                    CallMediaPhase.JOINING
                                },
                                connectedAt = call.connectedAt,
                                boundaryNotice = callAdapter.boundaryNotice,
                                boundaryAcknowledged = false
                            )
                        )
                    }
                } else {
                    mutableState.update {
                        it.copy(
                            route = CommunicationRoute.VOICE_CALL,
                            voiceCall = it.voiceCall.copy(
                                callId = call.callId,
                                callCounterpartNickname = callCounterpartNickname(it, call),
                                serverStatus = call.status,
                                mediaPhase = if (it.voiceCall.callId == call.callId) {
                                    it.voiceCall.mediaPhase
                                } else {
                                    CallMediaPhase.JOINING
                                },
                                connectedAt = call.connectedAt,
                                boundaryNotice = callAdapter.boundaryNotice,
                                boundaryAcknowledged = false
                            )
                        )
                    }
                }
                syncVideoSnapshotModeration(call)
                startDisplayTicker(call.callId)
            } else {
                mutableState.update {
                    // The caller's confirm state and the callee's incoming state both clear
                    // submitting once the server status arrives.
                    if (isCurrentUserCaller(it.role, call)) {
                        it.copy(
                            callConfirm = it.callConfirm.copy(
                                status = call.status,
                                submitting = false
                            )
                        )
                    } else {
                        it.copy(
                            incomingCall = it.incomingCall.copy(
                                status = call.status,
                                submitting = false,
                                payerAvailableBalance = call.payerAvailableBalance,
                                payerConfirmationRequired = call.payerConfirmationRequired
                            )
                        )
                    }
                }
            }
        }
    }

    fun requestUserReportImmediateSnapshot(callId: Long, token: String) {
        val evidenceToken = token.trim()
        val call = mutableState.value
        // Only a nonblank token on the currently shown, connected video call for this callId
        // raises sampling and schedules capture plus hangup.
        if (evidenceToken.isBlank() || call.route != CommunicationRoute.VIDEO_CALL ||
            call.videoCall.callId != callId || call.videoCall.serverStatus != "connected"
        ) return
        videoSnapshotSamplingMode = VideoSnapshotSamplingMode.ELEVATED
        triggerImmediateVideoSnapshot(callId, evidenceToken, hangupAfter = true)
    }

    private fun triggerImmediateVideoSnapshot(
        callId: Long,
        evidenceToken: String,
        hangupAfter: Boolean = false
    ) {
        val token = evidenceToken.trim()
        // The generation is read once here and checked again after the wait. A hangup is dropped
        // if the generation changed or the call stopped being a connected video call meanwhile.
        val generation = videoSnapshotGeneration
        if (token.isBlank() || !isVideoSnapshotCurrent(callId, generation)) return
        val key = "$callId:$token"
        videoSnapshotSamplingMode = VideoSnapshotSamplingMode.ELEVATED
        // Each callId:token pair starts at most one capture, so a repeated report with the same
        // token never uploads twice. For call 42 and token "abc" the key is "42:abc".
        if (consumedImmediateSnapshotTokens.add(key)) {
            immediateSnapshotJobs[key] = viewModelScope.launch {
                try {
                    captureAndUploadVideoSnapshot(callId, immediate = true)
                } catch (exception: CancellationException) {
                    throw exception
                } catch (ignored: Exception) {
                    // Snapshot failures are ignored.
                }
            }
        }
        // Hangup scheduling has its own set, separate from the capture set. A key whose capture
        // already ran can still schedule one hangup, and never a second one.
        if (hangupAfter && reportedCallEndRequests.add(key)) {
            // This is null if no capture job was ever stored for this key. The join is then
            // skipped and the hangup runs at once.
            val capture = immediateSnapshotJobs[key]
            // Finished jobs are pruned so the list only holds pending hangups.
            reportEndJobs.removeAll { !it.isActive }
            // On timeout only the wait is cancelled. The capture job keeps running while the
            // hangup goes ahead.
            reportEndJobs += viewModelScope.launch {
                // Give the capture at most five seconds before hanging up.
                withTimeoutOrNull(5_000L) { capture?.join() }
                if (isVideoSnapshotCurrent(callId, generation)) {
                    hangup(callId)
                }
            }
        }
    }

    /**
     * Every condition must hold: same generation, not ending, an active connected view and a
     * connected video route for this call, and the call prepared.
     */
    private fun isVideoSnapshotCurrent(callId: Long, generation: Long): Boolean {
        val call = mutableState.value
        return generation == videoSnapshotGeneration &&
            callId !in endingCallIds &&
            activeCallView?.callId == callId &&
            activeCallView?.status == "connected" &&
            call.route == CommunicationRoute.VIDEO_CALL &&
            call.videoCall.callId == callId &&
            call.videoCall.serverStatus == "connected" &&
            callId in preparedCallIds
    }
}
