/*
 * Unblocks a user, sending the confirmation string as the body's confirmation token.
 */
package app.core.network

internal suspend fun unblock(
    api: WalletSafetyApi,
    targetUserId: Long,
    confirmation: String,
): ApiEnvelope<UnblockData> {
    return api.unblock(targetUserId, UnblockBody(confirmationToken = confirmation))
}
