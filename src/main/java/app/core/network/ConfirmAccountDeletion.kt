package app.core.network

/**
 * The action is always "delete_account"; callers supply only the refresh token.
 */
suspend fun WalletSafetyApi.confirmAccountDeletion(refreshToken: String): ApiEnvelope<ConfirmAccountActionData> =
    confirmAccountAction(ConfirmAccountActionBody(action = "delete_account", refreshToken = refreshToken))
