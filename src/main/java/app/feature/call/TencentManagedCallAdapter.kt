/*
 * Bridges a managed call session onto the shared TRTC engine. prepareJoin checks a join
 * credential, leaves any earlier call and enters the room, while the listener turns engine
 * callbacks into CallMediaState values published on mediaState. Join and leave run under
 * sessionMutex, and both end through leaveLocked, which resets every per-call field. Local and
 * remote video start only once both the call and a bound view exist, so bind calls and the join
 * may arrive in either order. A generation counter lets snapshot results that arrive after the
 * call has changed be discarded.
 */
package app.feature.call

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

import app.core.network.RtcJoinCredentialData

import com.tencent.liteav.device.TXDeviceManager
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener

import kotlin.coroutines.resume

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TencentManagedCallAdapter(context: Context) : ManagedCallAdapter {

    private val trtc = TRTCCloud.sharedInstance(context.applicationContext)
    private var activeCallId: Long? = null
    private var activeMediaType: String? = null
    private var currentLocalUserId: String? = null
    private var remoteUserId: String? = null
    /**
     * Bumped on each real join, each leave and on release. A snapshot keeps the value it started
     * with and returns null if the value has changed since.
     */
    private var snapshotGeneration: Long = 0

    /**
     * Falls back to "dev_mock" after every leave, so boundaryNotice and captureLocalVideoSnapshot
     * treat an idle adapter as mock.
     */
    private var activeProviderMode = "dev_mock"
    private var localView: TXCloudVideoView? = null
    private var remoteView: TXCloudVideoView? = null
    private var localPreviewStarted = false
    private var remoteSubscriptionStarted = false
    private var frontCamera = true
    /**
     * Non-null only while leaveLocked waits for the room exit; the listener and reportMedia both
     * check it.
     */
    private var exitCompletion: CompletableDeferred<Unit>? = null
    /**
     * Set when a leave gave up waiting, so the one exit callback that may still arrive is
     * swallowed instead of being reported as a failure.
     */
    private var lateExitPending = false
    private val sessionMutex = Mutex()
    override val providerMode: String get() = activeProviderMode
    private val mutableMediaState = MutableStateFlow<CallMediaState?>(null)
    override val mediaState: StateFlow<CallMediaState?> = mutableMediaState.asStateFlow()

    private val listener = object : TRTCCloudListener() {
        override fun onEnterRoom(result: Long) {
            Log.i(TAG, "TRTC enter room result=$result callId=${activeCallId ?: -1L}")
            // Any result above zero counts as connected; zero or a negative value such as -1
            // reports FAILED.
            reportMedia(if (result > 0L) CallMediaPhase.CONNECTED else CallMediaPhase.FAILED)
        }

        override fun onExitRoom(reason: Int) {
            Log.i(TAG, "TRTC exit room reason=$reason callId=${activeCallId ?: -1L}")
            // While a leave is in progress, the exit only wakes the waiting leave. A late exit of a
            // leave that timed out is dropped. Any other exit means the room was lost and is
            // reported as FAILED with the exit reason.
            if (exitCompletion != null) {
                exitCompletion?.complete(Unit)
            } else if (lateExitPending) {
                lateExitPending = false
            } else {
                reportMedia(CallMediaPhase.FAILED, reason)
            }
        }

        override fun onError(errCode: Int, errMsg: String, extraInfo: Bundle) {
            Log.e(TAG, "TRTC error code=$errCode")
            reportMedia(CallMediaPhase.FAILED, errCode)
        }

        override fun onConnectionLost() {
            reportMedia(CallMediaPhase.RECONNECTING)
        }

        override fun onTryToReconnect() {
            reportMedia(CallMediaPhase.RECONNECTING)
        }

        override fun onConnectionRecovery() {
            reportMedia(CallMediaPhase.CONNECTED)
        }

        override fun onUserVideoAvailable(userId: String, available: Boolean) {
            // The local user's own stream is never treated as the remote view.
            if (userId == currentLocalUserId) return
            if (available) {
                // Only one remote user is tracked. If A is subscribed and B turns video on, A's
                // view is stopped and B takes over. A later "A off" is then ignored because
                // remoteUserId is B.
                if (remoteUserId != userId) {
                    remoteUserId?.let { trtc.stopRemoteView(it, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG) }
                    remoteSubscriptionStarted = false
                }
                remoteUserId = userId
                startRemoteSubscriptionIfNeeded()
            } else if (remoteUserId == userId) {
                trtc.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG)
                remoteUserId = null
                remoteSubscriptionStarted = false
            }
        }
    }

    // Media updates are ignored while a leave is waiting for the room exit.
    private fun reportMedia(phase: CallMediaPhase, errorCode: Int? = null) {
        if (exitCompletion != null) return
        val callId = activeCallId ?: return
        mutableMediaState.value = CallMediaState(callId, phase, errorCode)
        Log.i(TAG, "media phase=$phase callId=$callId code=${errorCode ?: 0}")
    }

    init {
        // Listener callbacks are delivered on the main thread.
        trtc.setListenerHandler(Handler(Looper.getMainLooper()))
        trtc.addListener(listener)
    }

    override suspend fun prepareJoin(
        credential: RtcJoinCredentialData,
        mediaType: String,
    ): ManagedCallJoinState = sessionMutex.withLock {
        // Fails with IllegalArgumentException before any state changes.
        require(mediaType in setOf("audio", "video")) { "通话类型必须为 audio 或 video" }
        when (credential.mode) {
            "dev_mock" -> {
                // Mock mode still leaves a call that is running, so the engine exits its room
                // first.
                activeCallId?.let { leaveLocked(it) }
                activeProviderMode = "dev_mock"
                ManagedCallJoinState(credential.callId, true, false, activeProviderMode)
            }

            "real" -> {
                activeProviderMode = "real"
                val sdkAppId = credential.sdkAppId ?: throw IllegalArgumentException("RTC 票据缺少 SDKAppID")
                val userId = credential.userId?.takeIf { it.isNotBlank() } ?: error("RTC 票据缺少 UserID")
                // A missing or blank userSig falls back to the generic credential field; the join
                // fails only when both are blank.
                val userSig = credential.userSig?.takeIf { it.isNotBlank() }
                    ?: credential.credential.takeIf { it.isNotBlank() }
                    ?: error("RTC 票据缺少 UserSig")
                val roomId = credential.providerRoomId
                // The limit counts bytes of the UTF-8 encoding. A room id of 22 three-byte
                // characters (66 bytes) is rejected even though it has only 22 characters.
                require(roomId.isNotBlank() && roomId.toByteArray().size <= 64) { "RTC 字符串房间号无效" }
                // Rejoining the same call does not enter the room again, and a changed media type
                // fails the check with IllegalStateException. The returned state reports connected
                // only if the last published phase is CONNECTED.
                if (activeCallId == credential.callId) {
                    check(activeMediaType == mediaType)
                    return@withLock ManagedCallJoinState(
                        credential.callId,
                        true,
                        mediaState.value?.phase == CallMediaPhase.CONNECTED,
                        activeProviderMode,
                    )
                }
                activeCallId?.let { leaveLocked(it) }
                // Set again because leaveLocked has just reset the mode to "dev_mock".
                activeProviderMode = "real"
                // Invalidates any snapshot still pending from before this join.
                snapshotGeneration += 1
                activeCallId = credential.callId
                activeMediaType = mediaType
                currentLocalUserId = userId
                // Publishes JOINING at once; this works because leaveLocked has already cleared
                // exitCompletion.
                reportMedia(CallMediaPhase.JOINING)
                val params = TRTCCloudDef.TRTCParams().apply {
                    this.sdkAppId = sdkAppId
                    this.userId = userId
                    this.userSig = userSig
                    this.roomId = 0
                    strRoomId = roomId
                }
                if (mediaType == "video") trtc.setVideoEncoderParam(
                    TRTCCloudDef.TRTCVideoEncParam().apply {
                        videoResolution = 108
                        videoResolutionMode = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT
                        videoFps = 15
                        videoBitrate = 550
                        enableAdjustRes = false
                    },
                )
                // Audio, and the camera preview if a local view is already bound, start before the
                // room is entered. A view bound later starts the preview through bindLocalVideo.
                trtc.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH)
                if (mediaType == "video") {
                    startLocalPreviewIfNeeded()
                }
                trtc.enterRoom(
                    params,
                    if (mediaType == "video") TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL else TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL,
                )
                ManagedCallJoinState(credential.callId, true, false, activeProviderMode)
            }

            else -> throw IllegalArgumentException("RTC 票据模式不受支持")
        }
    }

    override fun bindLocalVideo(callId: Long, view: View) {
        // With no active call the view is still stored, so a later join can start the preview with
        // it.
        if (activeCallId != null && activeCallId != callId) return
        val cloudView = view as? TXCloudVideoView ?: return
        if (localView === cloudView) return
        localView = cloudView
        if (activeCallId == callId && activeMediaType == "video") {
            // A running preview is moved to the new view instead of being started a second time.
            if (localPreviewStarted) {
                trtc.updateLocalView(cloudView)
            } else {
                startLocalPreviewIfNeeded()
            }
        }
    }

    override fun bindRemoteVideo(callId: Long, view: View) {
        if (activeCallId != null && activeCallId != callId) return
        val cloudView = view as? TXCloudVideoView ?: return
        if (remoteView === cloudView) return
        remoteView = cloudView
        if (activeCallId == callId && activeMediaType == "video") {
            // If no remote user is known yet, the view is only stored, and the subscription starts
            // when onUserVideoAvailable reports one.
            if (remoteSubscriptionStarted) remoteUserId?.let { trtc.updateRemoteView(it, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, cloudView) }
            else startRemoteSubscriptionIfNeeded()
        }
    }

    private fun startLocalPreviewIfNeeded() {
        if (!localPreviewStarted) {
            // Without a bound view nothing starts and the flag stays false, so the next bind
            // retries.
            localView?.let {
                trtc.startLocalPreview(frontCamera, it)
                localPreviewStarted = true
            }
        }
    }

    private fun startRemoteSubscriptionIfNeeded() {
        if (!remoteSubscriptionStarted) {
            // Needs both a known remote user and a bound view; whichever arrives last triggers the
            // start.
            val userId = remoteUserId ?: return
            remoteView?.let {
                trtc.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, it)
                remoteSubscriptionStarted = true
            }
        }
    }

    override fun setMuted(callId: Long, muted: Boolean) {
        if (activeCallId != callId) return
        trtc.muteLocalAudio(muted)
    }

    override fun setSpeakerEnabled(callId: Long, enabled: Boolean) {
        if (activeCallId != callId) return
        val route = if (enabled) {
            TXDeviceManager.TXAudioRoute.TXAudioRouteSpeakerphone
        } else {
            TXDeviceManager.TXAudioRoute.TXAudioRouteEarpiece
        }
        trtc.deviceManager.setAudioRoute(route)
    }

    override fun switchCamera(callId: Long) {
        if (activeCallId != callId || activeMediaType != "video") return
        // The new side is the opposite of what the device currently reports. It is kept so that a
        // later preview start uses the same camera.
        frontCamera = !trtc.deviceManager.isFrontCamera
        trtc.deviceManager.switchCamera(frontCamera)
    }

    override suspend fun captureLocalVideoSnapshot(callId: Long): Bitmap? {
        // Mock sessions and audio calls never reach the engine and return null right away.
        if (activeCallId != callId || activeMediaType != "video" || activeProviderMode != "real") return null
        val generation = snapshotGeneration
        return suspendCancellableCoroutine { continuation ->
            trtc.snapshotVideo("", TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, 0, object : TRTCCloudListener.TRTCSnapshotListener {
                override fun onSnapshotComplete(bmp: Bitmap?) {
                    // If the caller is no longer waiting, the bitmap is simply dropped.
                    if (!continuation.isActive) return
                    // A snapshot finishing after the call changed is dropped.
                    continuation.resume(bmp.takeIf { activeCallId == callId && activeMediaType == "video" && activeProviderMode == "real" && snapshotGeneration == generation })
                }
            })
        }
    }

    suspend override fun leave(callId: Long) {
        sessionMutex.withLock { leaveLocked(callId) }
    }

    private suspend fun leaveLocked(callId: Long) {
        // Leaving a call that is not the active one, or leaving when no call is active, does
        // nothing.
        if (activeCallId != callId) return
        snapshotGeneration += 1
        remoteUserId?.let { trtc.stopRemoteView(it, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG) }
        if (activeMediaType == "video") trtc.stopLocalPreview()
        trtc.stopLocalAudio()
        val completion = CompletableDeferred<Unit>()
        // Must be set before exitRoom so that the exit callback completes this deferred instead of
        // reporting FAILED.
        exitCompletion = completion
        trtc.exitRoom()
        // Waits at most 3000 ms. On timeout the flag is set and the call state is reset anyway.
        lateExitPending = withTimeoutOrNull(3_000) { completion.await() } == null
        activeCallId = null
        activeMediaType = null
        currentLocalUserId = null
        remoteUserId = null
        localView = null
        remoteView = null
        frontCamera = true
        activeProviderMode = "dev_mock"
        localPreviewStarted = false
        remoteSubscriptionStarted = false
        exitCompletion = null
        // Cleared directly, since reportMedia would do nothing now that activeCallId is null.
        mutableMediaState.value = null
    }

    override fun release() {
        // Makes any snapshot still pending resolve to null before the engine is destroyed.
        snapshotGeneration += 1
        trtc.removeListener(listener)
        TRTCCloud.destroySharedInstance()
    }

    /**
     * The text depends only on the current provider mode, which returns to mock after each leave.
     */
    override val boundaryNotice: String
        get() = if (activeProviderMode == "real") {
            "腾讯原生无 UI TRTC：客户端只负责采集、播放与入退房；接通、结束和扣费只认服务端供应商回调。"
        } else {
            "开发验证环境：RTC 仅保留 dev/test 界面边界，不伪造双方接通或结算。"
        }

    companion object {
        private const val TAG = "TencentManagedCall"
    }
}
