/*
 * Starts account deletion, passing the request id and the optional reason, which may be null,
 * unchanged.
 */
package app.core.network

suspend fun WalletSafetyApi.createAccountDeletion(actionRequestId: String, reason: String?): ApiEnvelope<AccountDeletionData> =
    createDeletion(CreateDeletionBody(actionRequestId = actionRequestId, reason = reason))
