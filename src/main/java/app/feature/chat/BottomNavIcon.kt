package app.feature.chat

/**
 * 底部导航图标。
 */
private enum class BottomNavIcon {
    /**
     * Visible only within this file, so no other file can refer to these entries.
     */
    Meet,
    Messages,
    Profile,
}
