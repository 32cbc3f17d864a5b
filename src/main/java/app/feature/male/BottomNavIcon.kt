package app.feature.male

/**
 * Visible only in this file; ordinals run Meet 0, Messages 1, Profile 2.
 */
private enum class BottomNavIcon {
    Meet,
    Messages,
    Profile,
}
