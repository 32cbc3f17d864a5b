/*
 * Submits a safety action against a user by packing the arguments into one request body for the
 * API.
 */
package app.core.network

internal suspend fun safetyAction(
    api: WalletSafetyApi,
    targetUserId: Long,
    conversationId: Long?,
    type: String,
    reason: String,
): ApiEnvelope<SafetyActionData> {
    // conversationId may be null, so an action need not be tied to a conversation; type and reason
    // pass through unvalidated.
    return api.safetyAction(
        SubmitSafetyActionBody(
            targetUserId = targetUserId,
            conversationId = conversationId,
            actionType = type,
            reasonCode = reason,
        ),
    )
}
