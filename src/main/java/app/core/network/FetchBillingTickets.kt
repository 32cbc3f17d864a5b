/*
 * Fetches billing tickets, passing the optional cursor unchanged to billingTickets.
 */
package app.core.network

suspend fun WalletSafetyApi.fetchBillingTickets(cursor: Long?): ApiEnvelope<BillingTicketsData> = billingTickets(cursor)
