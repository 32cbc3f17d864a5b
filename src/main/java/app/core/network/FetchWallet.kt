/*
 * Loads the current wallet by forwarding to the API's wallet call, envelope unchanged.
 */
package app.core.network

internal suspend fun fetchWallet(
    api: WalletSafetyApi,
): ApiEnvelope<WalletData> {
    return api.wallet()
}
