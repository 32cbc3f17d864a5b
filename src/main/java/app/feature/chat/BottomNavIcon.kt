package app.feature.chat

/**
 * 底部导航图标。
 */
internal enum class BottomNavIcon {
    /**
     * The conversation list's bottom navigation entries.
     */
    Meet,
    Messages,
    Profile,
}
