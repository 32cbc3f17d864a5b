/*
 * Call adapter for dev/test builds that only checks the credential mode and the media type before
 * returning a join state for the credential's call ID; mute, speaker, camera and leave do nothing.
 */
package app.feature.call

import app.core.network.RtcJoinCredentialData

/** dev/test RTC 边界；只接受 dev_mock 凭据，不加载腾讯厂商 SDK。 */
internal class DevTestManagedCallAdapter : ManagedCallAdapter {
    override val providerMode: String = "dev_mock"
    override val boundaryNotice: String =
        "开发验证环境：RTC 只装配 dev/test 界面边界；未加载腾讯 SDK，也不伪造双方接通或结算。"

    override suspend fun prepareJoin(
        credential: RtcJoinCredentialData,
        mediaType: String,
    ): ManagedCallJoinState {
        // Any credential whose mode is not "dev_mock" fails with IllegalArgumentException carrying
        // this message.
        require(credential.mode == providerMode) { "当前构建只接受 dev_mock 短效票据" }
        require(mediaType in setOf("audio", "video")) { "通话类型必须为 audio 或 video" }
        return ManagedCallJoinState(
            credential.callId,
            true,
            false,
            providerMode,
        )
    }

    override fun setMuted(callId: Long, muted: Boolean) = Unit

    override fun setSpeakerEnabled(callId: Long, enabled: Boolean) = Unit

    override fun switchCamera(callId: Long) = Unit

    override suspend fun leave(callId: Long) = Unit
}
