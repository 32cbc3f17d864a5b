package app.feature.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.CallViewData
import app.core.network.CommunicationRepository
import app.core.ui.GlobalErrorPresenter
import app.feature.call.AppVisibilityRegistry
import app.feature.call.CallBackgroundConnection
import app.feature.call.CallConnectionTrace
import app.feature.call.CallContinuationGuard
import app.feature.call.CallForegroundLease
import app.feature.call.CallForegroundService
import app.feature.call.IncomingCallNotificationCenter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

@Suppress("TooManyFunctions", "LargeClass")
class CommunicationCoordinator(application: Application) : AndroidViewModel(application) {
    private val repository = CommunicationRepository(application)

    private val mutableState = MutableStateFlow(CommunicationUiState())

    private val backgroundConnection = CallBackgroundConnection(application)

    private var avatarLoadJob: Job? = null

    private var avatarLoadGeneration: Long = 0

    private var incomingAlertWatchJob: Job? = null

    private var incomingAlertWatchCallId: Long? = null

    private var incomingAlertLookupCallId: Long? = null

    private var incomingAlertLookupEpoch: Long = 0

    private var continuationEpoch: Long = 0

    private var continuationRequestBusy: Boolean = false

    private var activeCallView: CallViewData? = null
    private val joinOwnership = CallForegroundLease()
    private val endingCallIds = mutableSetOf<Long>()
    private val continuation = CallContinuationGuard()

    private fun stopIncomingCallAlert(callId: Long) {
        // Only state for this callId is reset. A lookup or watch for a different call keeps
        // running.
        if (incomingAlertLookupCallId == callId) {
            incomingAlertLookupEpoch += 1
            incomingAlertLookupCallId = null
        }
        if (incomingAlertWatchCallId == callId) {
            incomingAlertWatchCallId = null
            incomingAlertWatchJob?.cancel()
            incomingAlertWatchJob = null
        }
        // The notification is cancelled even when neither the lookup nor the watch matched this
        // callId.
        IncomingCallNotificationCenter.cancel(getApplication<Application>().applicationContext, callId)
    }

    fun stopAllIncomingCallAlerts() {
        // The epoch is bumped unconditionally, unlike the per-call stop.
        incomingAlertLookupEpoch += 1
        incomingAlertLookupCallId = null
        incomingAlertWatchCallId = null
        incomingAlertWatchJob?.cancel()
        incomingAlertWatchJob = null
        IncomingCallNotificationCenter.cancelAll()
    }

    /**
     * 以 state.incomingCall 的 callId 提交"接听/拒绝"。
     *
     * - 请求期间置 responding 并清空 error。
     * - accept 成功：清掉来电返回快照并开始轮询通话。
     * - reject 成功：恢复来电结束后的状态。
     * - 失败：复位 responding 并回写 incomingCall.error。
     */
    private fun respondIncomingCall(response: String) {
        // Nothing is sent when there is no incoming call.
        val callId = mutableState.value.incomingCall.callId ?: return
        viewModelScope.launch {
            mutableState.update {
                it.copy(incomingCall = it.incomingCall.copy(responding = true, error = null))
            }
            when (val result = repository.respondCall(callId, response)) {
                is ApiResult.Success -> {
                    // Any response other than "accept" takes the termination path.
                    if (response == "accept") {
                        clearIncomingCallReturnSnapshot(callId)
                        startCallPolling(callId)
                    } else {
                        restoreAfterIncomingCallTermination(callId)
                    }
                }

                is ApiResult.Failure -> handleFailure(result) { presented ->
                    mutableState.update {
                        it.copy(
                            incomingCall = it.incomingCall.copy(
                                responding = false,
                                error = presented
                            )
                        )
                    }
                }
            }
        }
    }

    private suspend fun prepareManagedCall(
        callId: Long,
        mediaType: String
    ) {
        // Traced before the guard, so joins that are skipped below are logged too.
        CallConnectionTrace.mark(
            callId,
            "JOIN_FUNCTION",
            "fg=${AppVisibilityRegistry.foreground} ending=${callId in endingCallIds} preparing=${continuation.current?.incomingCallId == callId} ready=${CallForegroundService.isReadyFor(callId)}"
        )
        // 通话正在结束，或该 callId 仍由来电续接占用时不加入。
        if (callId in endingCallIds || continuation.current?.incomingCallId == callId) return
        try {
            // The first lambda is true only while this call is not ending, is the active call
            // view, has status accepted, joining or connected, and the foreground service is ready
            // for it.
            val result = backgroundConnection.join(
                callId,
                mediaType,
                {
                    callId !in endingCallIds &&
                        activeCallView?.callId == callId &&
                        activeCallView?.status in setOf(
                        "accepted",
                        "joining",
                        "connected"
                    ) &&
                        CallForegroundService.isReadyFor(callId)
                },
                {
                    mutableState.update {
                        // Any mediaType other than "video" is recorded on the voice call.
                        if (mediaType == "video") {
                            it.copy(videoCall = it.videoCall.copy(joinRequested = true))
                        } else {
                            it.copy(voiceCall = it.voiceCall.copy(joinRequested = true))
                        }
                    }
                },
                { repository.joinCall(callId, mediaType) },
                { repository.getCallCredentials(callId) },
                { credentials -> repository.joinCallMedia(callId, mediaType, credentials) }
            )
            when (result) {
                CallBackgroundConnection.Result.Skipped -> Unit
                // EnterRequested triggers a refresh of the call.
                CallBackgroundConnection.Result.EnterRequested -> refreshCall(callId)
                is CallBackgroundConnection.Result.CredentialFailure -> {
                    // The local call is torn down before the error is shown, so the error lands on
                    // a call that has already ended.
                    finishLocalCall(callId)
                    handleFailure(result.failure) { presented -> updateActiveCallError(presented) }
                }
            }
        } catch (e: CancellationException) {
            // 协程已被取消，本地清理仍需挂起完成，因此放在 NonCancellable 中执行。
            withContext(NonCancellable) {
                finishLocalCall(callId)
            }
            // Rethrow after cleanup so cancellation still reaches the parent coroutine.
            throw e
        } catch (_: Exception) {
            finishLocalCall(callId)
            // 不向用户展示底层异常，只提示通用的启动失败。
            showCallStartFailure()
        }
    }

    private fun showCallStartFailure() {
        updateActiveCallError(
            GlobalErrorPresenter.present(
                ApiResult.Failure(
                    "CLIENT_CALL_START_FAILED",
                    "通话启动失败，请保持应用在前台并确认麦克风、摄像头权限后重试。",
                    null,
                    null,
                    false
                )
            )
        )
    }

    fun hangupFromNotification(callId: Long) {
        // Only a callId held by the service, the join lease or the continuation is hung up. A
        // notification for any other call is ignored.
        val notificationTarget = callId == CallForegroundService.currentCallId ||
            callId == joinOwnership.current?.callId ||
            callId == continuation.current?.incomingCallId
        if (notificationTarget) hangup(callId)
    }

    // 通话前台服务被系统回收时，只挂断与当前通话、确认框、加入或续接相关的 callId。
    fun onCallForegroundServiceLost(callId: Long) {
        val shouldFinish = callId == activeCallView?.callId ||
            callId == mutableState.value.callConfirm.callId ||
            callId == joinOwnership.current?.callId ||
            callId == continuation.current?.incomingCallId
        if (shouldFinish) hangup(callId)
    }

    fun stopCallForSessionLoss() {
        avatarLoadJob?.cancel()
        avatarLoadGeneration += 1
        stopAllIncomingCallAlerts()
        continuationEpoch += 1
        continuationRequestBusy = false
        // Only one call is finished: the foreground service's call wins, then the join lease, then
        // the continuation.
        val owned = CallForegroundService.currentCallId
            ?: joinOwnership.current?.callId
            ?: continuation.current?.incomingCallId
        // The continuation is cleared first, so its callId no longer blocks a later
        // prepareManagedCall.
        continuation.current?.token?.let { token -> clearContinuation(token) }
        owned?.let { callId ->
            joinOwnership.current?.let { lease -> joinOwnership.release(lease.callId, lease.generation) }
            viewModelScope.launch { finishLocalCall(callId) }
        }
    }
}
