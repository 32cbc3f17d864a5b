/*
 * Reports the payment channel's result code for an order by passing both values to
 * clientPaymentResult.
 */
package app.core.network

suspend fun WalletSafetyApi.reportClientPaymentResult(orderId: Long, channelResultCode: String): ApiEnvelope<ClientPaymentResultData> =
    clientPaymentResult(orderId, channelResultCode)
