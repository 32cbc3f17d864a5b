/*
 * Defines the contract a call provider implements: prepareJoin turns join credentials and a media
 * type into a join state, and the other controls act on a call chosen by its Long id.
 */
package app.feature.call

import android.graphics.Bitmap
import android.view.View

import app.core.network.RtcJoinCredentialData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

interface ManagedCallAdapter {
    val providerMode: String
    val boundaryNotice: String
    /**
     * Both flows default to empty, so an adapter without media updates or incoming-call signals
     * emits nothing.
     */
    val mediaState: Flow<CallMediaState?> get() = emptyFlow()
    val incomingCallSignals: Flow<ManagedIncomingCallSignal> get() = emptyFlow()

    suspend fun prepareJoin(
        credential: RtcJoinCredentialData,
        mediaType: String
    ): ManagedCallJoinState

    fun bindLocalVideo(callId: Long, view: View) = Unit

    fun bindRemoteVideo(callId: Long, view: View) = Unit

    fun setMuted(callId: Long, muted: Boolean)

    fun setSpeakerEnabled(callId: Long, enabled: Boolean)

    fun switchCamera(callId: Long)

    suspend fun captureLocalVideoSnapshot(callId: Long): Bitmap? = null

    suspend fun leave(callId: Long)

    fun release() = Unit
}
