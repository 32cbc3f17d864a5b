/*
 * Gives the settings pages short aliases for the shared palette, so a colour change in
 * SettingsUiColors reaches every settings page without renaming anything.
 */
package app.feature.settings

import app.core.ui.SettingsUiColors

// The settings pages' colours under the names they use; SettingsUiColors holds the values.
internal val settingsBackground = SettingsUiColors.Background
internal val settingsSurface = SettingsUiColors.Surface
internal val settingsSurfaceSubtle = SettingsUiColors.SurfaceSubtle
internal val settingsInk = SettingsUiColors.TextPrimary
internal val settingsMuted = SettingsUiColors.TextSecondary
internal val settingsQuiet = SettingsUiColors.TextTertiary
internal val settingsDivider = SettingsUiColors.Divider
/**
 * The violet names are aliases for the palette's Primary and PrimarySoft entries, whatever hue
 * those hold.
 */
internal val settingsViolet = SettingsUiColors.Primary
internal val settingsVioletSoft = SettingsUiColors.PrimarySoft
internal val settingsDanger = SettingsUiColors.Danger
