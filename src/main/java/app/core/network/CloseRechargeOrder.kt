/*
 * Closes a recharge order: the order id goes alone, while failure reason and provider status go
 * into CloseRechargeOrderBody.
 */
package app.core.network

suspend fun WalletSafetyApi.closeRechargeOrder(
    orderId: Long,
    failureReason: String,
    providerStatus: String
): ApiEnvelope<CloseRechargeOrderData> =
    closeOrder(orderId, CloseRechargeOrderBody(failureReason = failureReason, providerStatus = providerStatus))
