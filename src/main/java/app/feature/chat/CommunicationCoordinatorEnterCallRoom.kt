/*
 * Passes join credentials and media type to the call adapter, with trace marks on both sides so a
 * stalled SDK entry is visible.
 */
package app.feature.chat

import app.core.network.RtcJoinCredentialData
import app.feature.call.CallConnectionTrace

internal suspend fun CommunicationCoordinator.enterCallRoom(
        data: RtcJoinCredentialData,
        callId: Long,
        mediaType: String,
    ) {
        CallConnectionTrace.mark(callId, "SDK_ENTER_BEFORE", "")
        callAdapter.prepareJoin(data, mediaType)
        CallConnectionTrace.mark(callId, "SDK_ENTER_AFTER", "")
    }
