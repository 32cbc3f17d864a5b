/*
 * Requests a payment payload for an order, wrapping the channel in a CreatePaymentPayloadBody as
 * the request body.
 */
package app.core.network

internal suspend fun fetchPaymentPayload(
    api: WalletSafetyApi,
    orderId: Long,
    channel: String,
): ApiEnvelope<PaymentPayloadData> = api.paymentPayload(orderId, CreatePaymentPayloadBody(channel))
