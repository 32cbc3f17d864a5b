/*
 * Lists the three tabs a bottom navigation bar on the home screen can show.
 */
package app.feature.female

internal enum class FemaleHomeBottomNavIcon {
    Meet,
    Messages,
    Profile
}
