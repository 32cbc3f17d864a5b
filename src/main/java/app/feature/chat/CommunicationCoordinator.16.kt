package app.feature.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.CallViewData
import app.core.ui.GlobalErrorPresenter
import app.feature.call.CallContinuationGuard
import app.feature.call.IncomingCallUiState
import app.feature.call.VideoSnapshotSamplingMode
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommunicationCoordinator(application: Application) : AndroidViewModel(application) {
    private val repository = AppGraph.provide(application).communicationRepository
    private val mutableState = MutableStateFlow(CommunicationUiState())
    private var displayTickerJob: Job? = null
    private val preparedCallIds = mutableSetOf<Long>()
    private var incomingCallReturnSnapshot: IncomingCallReturnSnapshot? = null
    private var videoSnapshotJob: Job? = null
    private var videoSnapshotCallId: Long? = null
    private var videoSnapshotGeneration = 0L
    private var videoSnapshotSamplingMode = VideoSnapshotSamplingMode.NORMAL
    private val consumedImmediateSnapshotTokens = mutableSetOf<String>()
    private val immediateSnapshotJobs = mutableMapOf<String, Job>()
    private val reportedCallEndRequests = mutableSetOf<String>()
    private val reportEndJobs = mutableListOf<Job>()
    private val continuation = CallContinuationGuard()

    /**
     * The caller ends its moderation loop when this returns false. A stale call or generation
     * returns true so that the loop's own checks stop it instead. Sampling is raised to ELEVATED
     * before the request, so it stays elevated if the request fails.
     */
    private suspend fun reportVideoSnapshotFailure(callId: Long, reason: String): Boolean {
        // Captured before suspending, so a stop or call switch that happens during the request is
        // detected by the recheck below.
        val generation = videoSnapshotGeneration
        if (!isVideoSnapshotCurrent(callId, generation)) return true
        videoSnapshotSamplingMode = VideoSnapshotSamplingMode.ELEVATED
        return when (val result = repository.reportCallVideoSnapshotFailure(
            callId = callId,
            requestId = "video-capture-failure-${UUID.randomUUID()}",
            reason = reason,
        )) {
            is ApiResult.Success -> {
                if (!isVideoSnapshotCurrent(callId, generation)) return true
                videoSnapshotSamplingMode = samplingMode(result.data.samplingLevel, null)
                result.data.status != "connected"
            }
            is ApiResult.Failure -> result.errorCode in SESSION_ERRORS
        }
    }

    /**
     * Keeps at most one snapshot loop, tied to one call ID and one generation. Any loop launched
     * under an older generation exits at its next check.
     */
    private fun syncVideoSnapshotModeration(call: CallViewData) {
        videoSnapshotSamplingMode = samplingMode(call.samplingLevel, null)
        if (call.mediaType != "video" || call.status != "connected" || call.callId !in preparedCallIds) {
            // A video call that is still being moderated keeps its running loop.
            if (call.mediaType == "video" && videoSnapshotCallId == call.callId) return
            stopVideoSnapshotModeration()
            return
        }
        // Switching to another call bumps the generation through stop, which invalidates the
        // previous call's loop before the new ID is recorded.
        if (videoSnapshotCallId != call.callId) {
            stopVideoSnapshotModeration()
            videoSnapshotCallId = call.callId
        }
        if (videoSnapshotJob?.isActive != true) {
            videoSnapshotSamplingMode = samplingMode(call.samplingLevel, null)
            val generation = videoSnapshotGeneration
            videoSnapshotJob = viewModelScope.launch {
                var heartbeatFailures = 0
                var snapshotFailures = 0
                val heartbeatFailureThreshold = if (BuildConfig.DEBUG) 4 else 30
                val snapshotFailureThreshold = if (BuildConfig.DEBUG) 4 else 3
                // The identity check lets a loop that has been replaced in videoSnapshotJob exit
                // on its own, even if it was never cancelled.
                while (
                    isActive &&
                    videoSnapshotGeneration == generation &&
                    videoSnapshotCallId == call.callId &&
                    videoSnapshotJob === coroutineContext[Job]
                ) {
                    delay(
                        if (videoSnapshotSamplingMode == VideoSnapshotSamplingMode.ELEVATED) {
                            ELEVATED_SECONDS
                        } else {
                            NORMAL_SECONDS
                        } * 1000L,
                    )
                    // The delay suspends, so the generation is checked again before any request
                    // goes out.
                    if (!isActive || videoSnapshotGeneration != generation) return@launch
                    when (val heartbeat = repository.submitCallHeartbeat(
                        callId = call.callId,
                        requestId = "heartbeat-${UUID.randomUUID()}",
                        clientEventId = "heartbeat-${heartbeatFailures}-${UUID.randomUUID()}",
                    )) {
                        is ApiResult.Success -> {
                            if (!isVideoSnapshotCurrent(call.callId, generation)) return@launch
                            heartbeatFailures = 0
                            videoSnapshotSamplingMode = samplingMode(heartbeat.data.samplingLevel, null)
                            val remoteToken = heartbeat.data.immediateSnapshotToken
                            if (remoteToken != null) triggerImmediateVideoSnapshot(call.callId, remoteToken)
                            if (heartbeat.data.status != "connected") return@launch
                        }
                        is ApiResult.Failure -> if (heartbeat.errorCode in SESSION_ERRORS) return@launch else heartbeatFailures++
                    }
                    // The error is set only when none is already shown. Resetting the counter
                    // means it can fire again after another full run of failures, for example 30
                    // more in release builds.
                    if (heartbeatFailures >= heartbeatFailureThreshold) {
                        mutableState.update { it.copy(error = it.error ?: "VIDEO_HEARTBEAT_UNAVAILABLE_LOCAL_CONTINUE") }
                        heartbeatFailures = 0
                    }
                    // A previous snapshot counts only if it belongs to this call and its timestamp
                    // is not ahead of the device clock.
                    val previous = lastSnapshot?.takeIf { it.callId == call.callId && it.timestampMs <= System.currentTimeMillis() }
                    val snapshotInterval = if (videoSnapshotSamplingMode == VideoSnapshotSamplingMode.ELEVATED) 10_000L else 20_000L
                    // A snapshot newer than the interval (10 s elevated, 20 s normal) is shown
                    // again instead of sampling a new one.
                    if (previous != null && System.currentTimeMillis() - previous.timestampMs < snapshotInterval) {
                        if (!isVideoSnapshotCurrent(call.callId, generation)) return@launch
                        mutableState.update { it.copy(roomRemoteState = it.roomRemoteState.withSnapshot(previous, null)) }
                        snapshotFailures = 0
                        if (!reportVideoSnapshotFailure(call.callId, "capture_failed")) return@launch
                        continue
                    }
                    // With no loader, this round is skipped and the loop waits for the next delay.
                    val loader = snapshotLoader ?: continue
                    val snapshot = loader.sample(call.callId)
                    if (!isVideoSnapshotCurrent(call.callId, generation)) return@launch
                    // A null sample counts as a capture failure. The last good frame stays on
                    // screen, and only a threshold run of failures is reported, 3 in release
                    // builds.
                    if (snapshot == null) {
                        snapshotFailures += 1
                        if (previous != null && previous.timestampMs <= System.currentTimeMillis()) mutableState.update { it.copy(roomRemoteState = it.roomRemoteState.withSnapshot(previous, null)) }
                        if (snapshotFailures >= snapshotFailureThreshold) {
                            if (!reportVideoSnapshotFailure(call.callId, "capture_failed")) return@launch
                            mutableState.update { it.copy(error = it.error ?: "VIDEO_SNAPSHOT_CAPTURE_FAILED_LOCAL_CONTINUE") }
                            snapshotFailures = 0
                        }
                        continue
                    }
                    snapshotFailures = 0
                    mutableState.update { it.copy(roomRemoteState = it.roomRemoteState.withSnapshot(snapshot, null)) }
                    var accepted: VideoSnapshotData
                    // Retries the same frame once a second with a fresh requestId each time, while
                    // clientSnapshotId stays the same. At the threshold it stops and moves on to
                    // the next cycle.
                    while (true) {
                        val requestId = "snapshot-${call.callId}-${snapshot.timestampMs}-${UUID.randomUUID()}"
                        val clientEventId = "snapshot-${call.callId}-${UUID.randomUUID()}"
                        when (
                            val result = repository.submitCallVideoSnapshot(
                                callId = call.callId,
                                localAvailable = snapshot.localAvailable,
                                remoteAvailable = snapshot.remoteAvailable,
                                localToken = snapshot.localToken,
                                remoteToken = snapshot.remoteToken,
                                requestId = requestId,
                                clientSnapshotId = snapshot.clientSnapshotId,
                                localVideoAvailable = snapshot.localVideoAvailable,
                                localFaceVisible = snapshot.localFaceVisible,
                                remoteVideoAvailable = snapshot.remoteVideoAvailable,
                                remoteFaceVisible = snapshot.remoteFaceVisible,
                                cameraBlocked = snapshot.cameraBlocked,
                                roomCapturedAt = snapshot.capturedAt,
                                clientEventId = clientEventId,
                            )
                        ) {
                            is ApiResult.Success -> {
                                if (!isVideoSnapshotCurrent(call.callId, generation)) return@launch
                                accepted = result.data
                                mutableState.update { it.copy(roomRemoteState = it.roomRemoteState.withSnapshot(snapshot, accepted)) }
                                // When the server gives no sampling level, a "reject" moderation
                                // action still raises sampling to ELEVATED.
                                videoSnapshotSamplingMode = samplingMode(accepted.samplingLevel, accepted.moderationAction)
                                val remoteToken = accepted.suggestedNextToken
                                if (remoteToken != null) triggerImmediateVideoSnapshot(call.callId, remoteToken)
                                if (accepted.status != "connected") return@launch
                                break
                            }
                            is ApiResult.Failure -> {
                                if (result.errorCode in SESSION_ERRORS) return@launch
                                if (!isVideoSnapshotCurrent(call.callId, generation)) return@launch
                                snapshotFailures += 1
                                if (snapshotFailures >= snapshotFailureThreshold) {
                                    mutableState.update { it.copy(error = it.error ?: "VIDEO_SNAPSHOT_UPLOAD_UNAVAILABLE_LOCAL_CONTINUE") }
                                    break
                                }
                                delay(1_000)
                            }
                        }
                    }
                    // Also reset after the retry loop gave up, so the next cycle starts its own
                    // failure count.
                    snapshotFailures = 0
                }
            }
        }
        val remoteToken = call.immediateSnapshotToken
        if (remoteToken != null) triggerImmediateVideoSnapshot(call.callId, remoteToken)
    }
    /**
     * The generation is bumped first, so a loop that resumes before its cancellation takes effect
     * already sees itself as stale.
     */
    private fun stopVideoSnapshotModeration() {
        videoSnapshotGeneration += 1
        videoSnapshotJob?.cancel()
        videoSnapshotJob = null
        videoSnapshotCallId = null
        videoSnapshotSamplingMode = VideoSnapshotSamplingMode.NORMAL
        immediateSnapshotJobs.values.forEach(Job::cancel)
        reportEndJobs.forEach(Job::cancel)
        reportEndJobs.clear()
        reportedCallEndRequests.clear()
        immediateSnapshotJobs.clear()
        consumedImmediateSnapshotTokens.clear()
    }

    /**
     * Level matching ignores case and surrounding spaces. A null or unknown level falls back to
     * the action, and only "reject" elevates.
     */
    private fun samplingMode(samplingLevel: String?, fallbackAction: String?): VideoSnapshotSamplingMode = when (samplingLevel?.trim()?.lowercase()) {
        "elevated" -> VideoSnapshotSamplingMode.ELEVATED
        "normal" -> VideoSnapshotSamplingMode.NORMAL
        else -> if (fallbackAction == "reject") VideoSnapshotSamplingMode.ELEVATED else VideoSnapshotSamplingMode.NORMAL
    }

    /**
     * A return snapshot is used only if it was taken for this call. It is cleared either way, so
     * it can never be applied twice.
     */
    private fun restoreAfterIncomingCallTermination(callId: Long) {
        val snapshot = incomingCallReturnSnapshot?.takeIf { it.callId == callId }
        incomingCallReturnSnapshot = null
        stopCallJobs()
        when {
            // A call that arrived while the app was in the background returns to the conversation
            // list instead of the saved route.
            snapshot?.arrivedFromBackground == true -> {
                mutableState.update {
                    it.copy(
                        incomingCall = IncomingCallUiState(),
                    )
                }
                openConversationList(mutableState.value.role)
            }
            snapshot != null -> mutableState.update {
                it.copy(
                    route = snapshot.communicationRoute,
                    communicationWasActive = snapshot.communicationWasActive,
                    incomingCall = IncomingCallUiState(),
                )
            }
            else -> mutableState.update {
                it.copy(
                    route = CommunicationRoute.CONVERSATIONS,
                    communicationWasActive = false,
                    incomingCall = IncomingCallUiState(),
                )
            }
        }
    }

    private fun clearIncomingCallReturnSnapshot(callId: Long) {
        if (incomingCallReturnSnapshot?.callId == callId) incomingCallReturnSnapshot = null
    }

    private fun callCounterpartUserId(
        state: CommunicationUiState,
        call: CallViewData,
    ): Long = if (isCurrentUserCaller(state.role, call)) call.calleeId else call.callerId

    private fun callCounterpartNickname(
        state: CommunicationUiState,
        call: CallViewData,
    ): String = if (isCurrentUserCaller(state.role, call)) {
        state.chat.otherNickname.ifBlank { "对方" }
    } else {
        state.incomingCall.callerNickname.ifBlank { state.chat.otherNickname.ifBlank { "对方" } }
    }

    /**
     * Whether the current user placed the call is derived from who pays. A male user is the caller
     * when the caller is the payer, and a female user is the caller when the caller is not the
     * payer. Any other role is never treated as the caller.
     */
    private fun isCurrentUserCaller(
        role: String,
        call: CallViewData,
    ): Boolean = when (role) {
        "male" -> call.callerId == call.payerId
        "female" -> call.callerId != call.payerId
        else -> false
    }

    /**
     * Only one ticker runs at a time. A request for a different call is ignored while one is
     * active, and that ticker ends once its own call is no longer shown.
     */
    private fun startDisplayTicker(callId: Long) {
        if (displayTickerJob?.isActive == true) return
        displayTickerJob = viewModelScope.launch {
            while (isActive) {
                // Elapsed time is recomputed from connectedAt on every tick rather than counted
                // up, so late ticks do not drift.
                delay(1_000)
                mutableState.update { state ->
                    when (state.route) {
                        CommunicationRoute.VOICE_CALL -> state.copy(
                            voiceCall = state.voiceCall.copy(
                                displayElapsedSeconds = localDisplaySeconds(state.voiceCall.connectedAt),
                            ),
                        )
                        CommunicationRoute.VIDEO_CALL -> state.copy(
                            videoCall = state.videoCall.copy(
                                displayElapsedSeconds = localDisplaySeconds(state.videoCall.connectedAt),
                            ),
                        )
                        else -> state
                    }
                }
                // Stop ticking once the shown call is no longer the one this ticker was started for.
                val active = mutableState.value.let { current ->
                    when (current.route) {
                        CommunicationRoute.VOICE_CALL -> current.voiceCall.callId == callId
                        CommunicationRoute.VIDEO_CALL -> current.videoCall.callId == callId
                        else -> false
                    }
                }
                if (!active) return@launch
            }
        }
    }

    /**
     * Whole seconds since connectedAt, for example 1065 now minus 1000 started gives 65. A null or
     * unparsable value gives 0, as does a start time ahead of the device clock.
     */
    private fun localDisplaySeconds(connectedAt: String?): Long = connectedAt
        ?.let { value ->
            runCatching {
                val started = Instant.parse(value).epochSecond
                (Instant.now().epochSecond - started).coerceAtLeast(0)
            }.getOrDefault(0)
        }
        ?: 0

    private fun updateMediaPermissionError(callId: Long, mediaType: String) {
        val current = continuation.current
        // A denied permission for the call held by the continuation guard hangs that call up
        // before the error is shown.
        if (current != null && current.incomingCallId == callId) hangup(callId)
        val error = GlobalErrorPresenter.present(
            ApiResult.Failure(
                "CLIENT_MEDIA_PERMISSION_DENIED",
                if (mediaType == "video") {
                    "视频通话需要麦克风和摄像头权限，请在系统设置中允许后重新进入通话。"
                } else {
                    "语音通话需要麦克风权限，请在系统设置中允许后重新进入通话。"
                },
                null,
                null,
                false,
            ),
        )
        mutableState.update { state ->
            if (mediaType == "video") {
                state.copy(
                    videoCall = state.videoCall.copy(
                        callId = callId,
                        loading = false,
                        error = error,
                    ),
                )
            } else {
                state.copy(
                    voiceCall = state.voiceCall.copy(
                        callId = callId,
                        loading = false,
                        error = error,
                    ),
                )
            }
        }
    }

}
