/*
 * Holds a call's media phase and optional error code, and maps the phase and server status to
 * display text.
 */
package app.feature.call

data class CallMediaState(
    val callId: Long,
    val phase: CallMediaPhase,
    val errorCode: Int? = null,
)

fun callMediaStatusText(
    phase: CallMediaPhase,
    serverStatus: String,
    connectedAt: String?,
): String = when {
    serverStatus == "ending" -> "正在结束…"
    phase == CallMediaPhase.JOINING -> "正在连接音视频…"
    phase == CallMediaPhase.RECONNECTING -> "音视频连接恢复中…"
    phase == CallMediaPhase.FAILED -> "音视频连接异常，请挂断后重试"
    connectedAt == null && serverStatus != "connected" -> "等待对方接入…"
    else -> "通话中"
}
