/*
 * Forwards the call id, snapshot part and file part unchanged to uploadCallVideoSnapshotBoundary
 * and returns its envelope as is.
 */
package app.core.network

import okhttp3.MultipartBody
import okhttp3.RequestBody

internal suspend fun CommunicationApi.sendCallVideoSnapshotBoundary(
  callId: Long,
  snapshotPart: RequestBody,
  file: MultipartBody.Part,
): ApiEnvelope<CallVideoSnapshotBoundaryData> {
  return uploadCallVideoSnapshotBoundary(callId, snapshotPart, file)
}
