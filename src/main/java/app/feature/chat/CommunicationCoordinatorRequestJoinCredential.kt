/*
 * Fetches RTC join credentials for a call and traces whether the request succeeded. It returns the
 * result unchanged, so the caller handles any failure.
 */
package app.feature.chat

import app.core.network.ApiResult
import app.core.network.RtcJoinCredentialData
import app.feature.call.CallConnectionTrace

internal suspend fun CommunicationCoordinator.requestJoinCredential(callId: Long): ApiResult<RtcJoinCredentialData> {
        CallConnectionTrace.mark(callId, "CREDENTIAL_REQUEST", "")
        return repository.joinCredential(callId).also { credential ->
            CallConnectionTrace.mark(callId, "CREDENTIAL_RETURN", "success=${credential is ApiResult.Success}")
        }
    }
