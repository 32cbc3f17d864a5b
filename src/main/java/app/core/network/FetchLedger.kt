/*
 * Requests ledger data, passing the nullable cursor and the type string unchanged to the API.
 */
package app.core.network

internal suspend fun fetchLedger(
    api: WalletSafetyApi,
    cursor: String?,
    type: String,
): ApiEnvelope<LedgerData> = api.ledger(cursor, type)
