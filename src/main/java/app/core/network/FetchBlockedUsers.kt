/*
 * Fetches blocked users, passing the optional cursor unchanged to blockedUsers.
 */
package app.core.network

suspend fun WalletSafetyApi.fetchBlockedUsers(cursor: Long?): ApiEnvelope<BlockedUsersData> = blockedUsers(cursor)
