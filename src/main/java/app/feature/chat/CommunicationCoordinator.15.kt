package app.feature.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.core.network.ApiResult
import app.core.network.CommunicationRepository
import app.feature.call.CallContinuationGuard
import app.feature.call.ManagedCallAdapter
import app.feature.call.VideoSnapshotSamplingMode
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// This file shows part of the class CommunicationCoordinator: the video snapshot capture and upload flow.
// Members used here and declared in other parts:
//   companion object: private val SESSION_ERRORS: Set<String>
//   private fun isVideoSnapshotCurrent(callId: Long, generation: Long): Boolean
//   private suspend fun reportVideoSnapshotFailure(callId: Long, reason: String): Boolean
//   private fun samplingMode(samplingLevel: String, fallbackAction: String): VideoSnapshotSamplingMode
//   class VideoSnapshotAttempt
class CommunicationCoordinator(application: Application) : AndroidViewModel(application) {
    private val repository = CommunicationRepository(application.applicationContext)
    private val callAdapter = ManagedCallAdapter(
        context = application.applicationContext,
        onEvent = ::handleCallEvent
    )
    private val continuation = CallContinuationGuard()

    /**
     * Serializes snapshot attempts, so at most one capture or upload runs at a time.
     */
    private val videoSnapshotMutex = Mutex()
    private var videoSnapshotGeneration = 0L
    private var videoSnapshotSamplingMode =
        VideoSnapshotSamplingMode(intervalMs = 5_000, maxEdgePX = 480, jpegQuality = 50)

    private suspend fun captureAndUploadVideoSnapshot(
        callId: Long,
        immediate: Boolean
    ): VideoSnapshotAttempt = videoSnapshotMutex.withLock {
        // The generation is read once under the lock and rechecked after every suspension, so a
        // capture that outlives its call or session returns an empty attempt instead of acting on
        // stale state.
        val generation = videoSnapshotGeneration
        if (!isVideoSnapshotCurrent(callId, generation)) {
            return@withLock VideoSnapshotAttempt()
        }
        val bitmap = try {
            callAdapter.captureLocalVideoSnapshot(callId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (!isVideoSnapshotCurrent(callId, generation)) {
            return@withLock VideoSnapshotAttempt()
        }
        if (bitmap == null) {
            val stopScheduled = reportVideoSnapshotFailure(callId, "capture_unavailable")
            return@withLock VideoSnapshotAttempt(stopStream = stopScheduled)
        }
        val data = try {
            // JPEG encoding runs on Dispatchers.Default so the CPU-bound compression stays off the
            // caller's thread.
            withContext(Dispatchers.Default) { bitmap.toJpegBytes() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (!isVideoSnapshotCurrent(callId, generation)) {
            return@withLock VideoSnapshotAttempt()
        }
        if (data == null) {
            val stopScheduled = reportVideoSnapshotFailure(callId, "jpeg_encode_failed")
            return@withLock VideoSnapshotAttempt(stopStream = stopScheduled)
        }
        if (!isVideoSnapshotCurrent(callId, generation)) {
            return@withLock VideoSnapshotAttempt()
        }
        val stage = if (immediate) "video-report-snapshot" else "video-snapshot"
        return@withLock when (val result = repository.uploadCallVideoSnapshotBoundary(
            callId,
            "$stage-${UUID.randomUUID()}",
            data
        )) {
            is ApiResult.Success -> {
                // Rechecked after the upload so that a late response cannot overwrite the sampling
                // mode set for a newer generation.
                if (!isVideoSnapshotCurrent(callId, generation)) {
                    return@withLock VideoSnapshotAttempt()
                }
                videoSnapshotSamplingMode = samplingMode(result.data.samplingLevel, result.data.action)
                VideoSnapshotAttempt(token = result.data.immediateSnapshotToken)
            }
            is ApiResult.Failure -> {
                // A stale generation or a session error stops the stream without reporting a
                // failure, since there is no current session to report against.
                if (!isVideoSnapshotCurrent(callId, generation) || result.errorCode in SESSION_ERRORS) {
                    VideoSnapshotAttempt(stopStream = true)
                } else if (result.errorCode == "CALL_VIDEO_SNAPSHOT_RATE_LIMITED") {
                    // Rate limited: skip this sample without reporting a failure.
                    VideoSnapshotAttempt(stopStream = false)
                } else {
                    val stopScheduled = reportVideoSnapshotFailure(callId, "upload_failed")
                    VideoSnapshotAttempt(stopStream = stopScheduled)
                }
            }
        }
    }
}
