/*
 * Classifies whether call notifications can show, checking app-wide disablement before the call
 * channel's importance read from a NotificationManager.
 */
package app.feature.call

import android.app.NotificationManager

enum class CallNotificationAccess {
    AVAILABLE,
    APP_BLOCKED,
    CALL_CHANNEL_BLOCKED,
}

fun callNotificationAccess(
    appEnabled: Boolean,
    channelImportance: Int?,
): CallNotificationAccess = when {
    !appEnabled -> CallNotificationAccess.APP_BLOCKED
    // A null importance counts as AVAILABLE.
    channelImportance == NotificationManager.IMPORTANCE_NONE ->
        CallNotificationAccess.CALL_CHANNEL_BLOCKED
    else -> CallNotificationAccess.AVAILABLE
}

/**
 * A missing "active_calls" channel gives a null importance, so it yields AVAILABLE when the app is
 * enabled.
 */
fun readCallNotificationAccess(manager: NotificationManager): CallNotificationAccess =
    callNotificationAccess(
        appEnabled = manager.areNotificationsEnabled(),
        channelImportance = manager.getNotificationChannel("active_calls")?.importance,
    )
