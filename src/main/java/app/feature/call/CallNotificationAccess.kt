package app.feature.call

/**
 * APP_BLOCKED is reported before CALL_CHANNEL_BLOCKED when both apply.
 */
enum class CallNotificationAccess {
    AVAILABLE,
    APP_BLOCKED,
    CALL_CHANNEL_BLOCKED,
}
