/*
 * Turns an incoming-call Intent into a single observable launch request held in a StateFlow;
 * publish sets it from the intent extras, and consume clears it once the UI has handled that call.
 */
package app.feature.call

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 将来电 Intent 中的通话参数发布为 UI 可观察的状态。
 *
 * consume 仅在通话 ID 与当前请求一致时清除。
 */
internal object IncomingCallLaunchRegistry {
    const val EXTRA_CALL_ID = "app.extra.INCOMING_CALL_ID"
    const val EXTRA_FROM_NOTIFICATION = "app.extra.INCOMING_CALL_FROM_NOTIFICATION"

    data class LaunchRequest(val callId: Long, val fromNotification: Boolean)

    private val mutableRequest = MutableStateFlow<LaunchRequest?>(null)
    val request: StateFlow<LaunchRequest?> = mutableRequest.asStateFlow()

    fun publish(intent: Intent?) {
        /**
         * A null intent and a missing extra both fall to -1, so only a positive ID replaces the
         * request; otherwise the previous request stays.
         */
        val id = intent?.getLongExtra(EXTRA_CALL_ID, -1L) ?: -1L
        if (id > 0) {
            mutableRequest.value = LaunchRequest(
                callId = id,
                fromNotification = intent?.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false) == true,
            )
        }
    }

    fun consume(callId: Long) {
        if (mutableRequest.value?.callId == callId) mutableRequest.value = null
    }
}
