package app.feature.male

/**
 * Ordinals run Meet 0, Messages 1, Profile 2.
 */
internal enum class BottomNavIcon {
    Meet,
    Messages,
    Profile,
}
