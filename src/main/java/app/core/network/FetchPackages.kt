/*
 * Loads recharge packages for the given channel through a single API call.
 */
package app.core.network

internal suspend fun fetchPackages(
    api: WalletSafetyApi,
    channel: String,
): ApiEnvelope<RechargePackagesData> = api.packages(channel)
