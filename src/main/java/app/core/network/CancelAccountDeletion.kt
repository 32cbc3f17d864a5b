/*
 * Cancels a deletion request, passing its id directly and wrapping the refresh token in
 * CancelDeletionBody.
 */
package app.core.network

suspend fun WalletSafetyApi.cancelAccountDeletion(deletionRequestId: Long, refreshToken: String): ApiEnvelope<CancelDeletionData> =
    cancelDeletion(deletionRequestId, CancelDeletionBody(refreshToken))
