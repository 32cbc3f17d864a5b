/*
 * Renders three privacy and legal rows in fixed order. Each is a non-destructive SettingsRow
 * without trailing text, and its click forwards its own SettingsScreenAction to onAction; no state
 * is read or kept here.
 */
package app.feature.settings

import androidx.compose.runtime.Composable

@Composable
internal fun SettingsPrivacySection(onAction: (SettingsScreenAction) -> Unit) {
    SettingsRow(
        leading = "⊘",
        title = "已拉黑用户",
        destructive = false,
        trailing = null,
        onClick = { onAction(SettingsScreenAction.OpenBlockedUsers) },
    )
    SettingsRow(
        leading = "◇",
        title = "用户协议",
        destructive = false,
        trailing = null,
        onClick = { onAction(SettingsScreenAction.OpenTerms) },
    )
    SettingsRow(
        leading = "◇",
        title = "隐私政策",
        destructive = false,
        trailing = null,
        onClick = { onAction(SettingsScreenAction.OpenPrivacy) },
    )
}
