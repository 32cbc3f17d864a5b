/*
 * Fetches recharge order history, forwarding the nullable Long cursor unchanged to the API.
 */
package app.core.network

internal suspend fun fetchRechargeOrders(
    api: WalletSafetyApi,
    cursor: Long?,
): ApiEnvelope<RechargeOrderHistoryData> = api.rechargeOrders(cursor)
