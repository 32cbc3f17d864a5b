/*
 * Reports a failed call video snapshot by wrapping the failure id and reason in one request body,
 * with the call id passed separately, and returns call view data.
 */
package app.core.network

internal class ReportCallVideoSnapshotFailureRequest(
    private val callId: Long,
    private val failureId: String,
    private val reason: String,
) : suspend (CommunicationApi) -> ApiEnvelope<CallViewData> {
    override suspend fun invoke(api: CommunicationApi): ApiEnvelope<CallViewData> =
        api.reportCallVideoSnapshotFailure(
            callId = callId,
            body = CallVideoSnapshotFailureBody(
                failureId = failureId,
                reason = reason,
            ),
        )
}
