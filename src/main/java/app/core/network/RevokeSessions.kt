/*
 * Revokes sessions with the body fixed to "current_device", so callers cannot pass any other
 * value.
 */
package app.core.network

internal suspend fun revokeSessions(api: WalletSafetyApi): ApiEnvelope<RevokeSessionsData> =
    api.revokeSessions(RevokeSessionsBody("current_device"))
