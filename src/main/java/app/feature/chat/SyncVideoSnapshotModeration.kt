/*
 * Runs a capture-and-upload loop for one call until a newer generation, scope cancellation or a
 * session failure stops it.
 */
package app.feature.chat

import app.core.network.CallViewData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Periodically captures and uploads video snapshots while this generation stays current. */
internal suspend fun CoroutineScope.syncVideoSnapshotModeration(
    generation: Long,
    coordinator: CommunicationCoordinator,
    call: CallViewData
) {
    try {
        while (isActive && generation == coordinator.videoSnapshotGeneration) {
            // The wait comes first, so no snapshot is taken the moment the loop starts.
            delay(coordinator.videoSnapshotSchedulePolicy.nextDelayMillis(coordinator.videoSnapshotSamplingMode))
            val result = coordinator.captureAndUploadVideoSnapshot(call.callId, false)
            if (result.sessionFailure) break
            result.immediateSnapshotToken?.let { token ->
                coordinator.triggerImmediateVideoSnapshot(call.callId, token)
            }
        }
    } finally {
        // Clears the shared job field only if no newer loop or different call has taken it over.
        if (generation == coordinator.videoSnapshotGeneration && coordinator.videoSnapshotCallId == call.callId) {
            coordinator.videoSnapshotJob = null
        }
    }
}
