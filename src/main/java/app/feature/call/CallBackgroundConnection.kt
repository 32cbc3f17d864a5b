/*
 * Joins one call's room in the background under a lease from the shared ownership object. It skips
 * when not allowed or when that call already owns the lease; otherwise it acquires a lease, calls
 * onClaimed and ensureService, fetches a credential and enters the room. After each suspending
 * step it rechecks that the lease generation still matches and allowed() is still true; if not, it
 * releases that lease and returns Skipped.
 */
package app.feature.call

import app.core.network.ApiResult
import app.core.network.RtcJoinCredentialData
import java.util.concurrent.CancellationException

internal class CallBackgroundConnection {
    val ownership: CallForegroundLease = CallForegroundLease()

    sealed interface Result {
        data object EnterRequested : Result
        data class CredentialFailure(val failure: ApiResult.Failure) : Result
        data object Skipped : Result
    }

    suspend fun join(
        callId: Long,
        mediaType: String,
        allowed: () -> Boolean,
        onClaimed: () -> Unit,
        ensureService: suspend () -> Unit,
        credential: suspend () -> ApiResult<RtcJoinCredentialData>,
        enterRoom: suspend (RtcJoinCredentialData) -> Unit
    ): Result {
        if (!allowed()) return Result.Skipped
        val current = ownership.current
        // A repeat join for the call that already owns the lease returns Skipped without acquiring
        // a new one.
        if (current != null && current.callId == callId) return Result.Skipped
        val lease = ownership.acquire(
            callId = callId,
            mediaType = mediaType
        )
        return try {
            onClaimed()
            ensureService()
            if (!joinValid(callId = callId, lease = lease, allowed = allowed)) return joinSkip(callId, lease)
            when (val response = credential()) {
                is ApiResult.Failure -> {
                    if (joinValid(callId = callId, lease = lease, allowed = allowed)) {
                        Result.CredentialFailure(response)
                    } else {
                        joinSkip(callId, lease)
                    }
                }

                is ApiResult.Success -> {
                    if (!joinValid(callId = callId, lease = lease, allowed = allowed)) return joinSkip(callId, lease)
                    // A credential for another call throws here; the catch below rethrows it while
                    // the lease is still valid.
                    check(response.data.callId == callId) { "入房票据与当前通话不一致" }
                    enterRoom(response.data)
                    Result.EnterRequested
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!joinValid(callId = callId, lease = lease, allowed = allowed)) return joinSkip(callId, lease)
            throw error
        }
    }

    private fun joinValid(
        callId: Long,
        lease: CallForegroundLease.Lease,
        allowed: () -> Boolean
    ): Boolean {
        return ownership.matches(callId, lease.generation) && allowed()
    }

    private fun joinSkip(callId: Long, lease: CallForegroundLease.Lease): Result {
        ownership.release(callId, lease.generation)
        return Result.Skipped
    }
}
