/*
 * Delegates to the API's deletionBlockers call and returns its envelope as is.
 */
package app.core.network

internal suspend fun fetchDeletionBlockers(api: WalletSafetyApi): ApiEnvelope<DeletionBlockersData> = api.deletionBlockers()
