/*
 * Blocks a user by sending the target user id and request id to block in a CreateBlockBody.
 */
package app.core.network

suspend fun WalletSafetyApi.blockUser(targetUserId: Long, requestId: String): ApiEnvelope<BlockData> =
    block(CreateBlockBody(targetUserId, requestId))
