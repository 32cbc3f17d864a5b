/*
 * Fetches billing evidence for one ticket id through the API's evidence call.
 */
package app.core.network

internal suspend fun fetchEvidence(api: WalletSafetyApi, ticketId: Long): ApiEnvelope<BillingEvidenceData> =
    api.evidence(ticketId)
