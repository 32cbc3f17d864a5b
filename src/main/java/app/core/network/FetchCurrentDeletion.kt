/*
 * Delegates directly to the API's currentDeletion call and returns its envelope unchanged.
 */
package app.core.network

internal suspend fun fetchCurrentDeletion(
    api: WalletSafetyApi,
): ApiEnvelope<CurrentDeletionData> = api.currentDeletion()
