/*
 * Names the four modes the presence button can take within FemalePresencePresentation.
 */
package app.feature.female

internal enum class FemalePresenceButtonMode {
    Enable,
    Disable,
    Refresh,
    Disabled
}
