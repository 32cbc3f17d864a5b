/*
 * Fetches one billing ticket by its id, returning the API's envelope unchanged.
 */
package app.core.network

internal suspend fun fetchTicket(
    api: WalletSafetyApi,
    ticketId: Long,
): ApiEnvelope<BillingTicketData> {
    return api.ticket(ticketId)
}
