/*
 * Adds free-text content to an existing billing ticket, wrapping it in a request body.
 */
package app.core.network

internal suspend fun submitBillingSupplement(
    api: WalletSafetyApi,
    ticketId: Long,
    content: String,
): ApiEnvelope<BillingSupplementData> {
    return api.submitBillingSupplement(ticketId, SubmitBillingSupplementBody(content = content))
}
