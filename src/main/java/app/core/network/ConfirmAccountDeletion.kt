/*
 * Confirms deletion through the general account-action call, fixing actionType to delete_account
 * and sending the refresh token as confirmationToken.
 */
package app.core.network

suspend fun WalletSafetyApi.confirmAccountDeletion(refreshToken: String): ApiEnvelope<ConfirmAccountActionData> =
    confirmAccountAction(ConfirmAccountActionBody(actionType = "delete_account", confirmationToken = refreshToken))
