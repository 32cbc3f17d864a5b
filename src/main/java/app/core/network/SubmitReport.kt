/*
 * Packs flat report arguments into a CreateReportBody and submits it through the API's report
 * call.
 */
package app.core.network

/**
 * Arguments are renamed on the way in: requestId becomes actionRequestId, reason becomes
 * reasonCode, and messageIds becomes evidenceMessageIds.
 */
internal suspend fun submitReport(
    api: WalletSafetyApi,
    requestId: String,
    targetUserId: Long,
    reason: String,
    messageIds: List<Long>,
    conversationId: Long?,
    callSessionId: Long?,
    description: String,
): ApiEnvelope<ReportData> = api.report(
    CreateReportBody(
        actionRequestId = requestId,
        targetUserId = targetUserId,
        reasonCode = reason,
        evidenceMessageIds = messageIds,
        conversationId = conversationId,
        callSessionId = callSessionId,
        description = description,
    ),
)
