/*
 * Looks up the recharge result for one order id through the API.
 */
package app.core.network

internal suspend fun fetchRechargeResult(
    api: WalletSafetyApi,
    orderId: Long,
): ApiEnvelope<RechargeResultData> = api.rechargeResult(orderId)
