/*
 * Renders the wallet, ledger and support rows in that order. Each is a plain non-destructive
 * SettingsRow whose click forwards one fixed SettingsScreenAction, leaving navigation to whoever
 * handles onAction.
 */
package app.feature.settings

import androidx.compose.runtime.Composable

@Composable
internal fun SettingsSupportSection(onAction: (SettingsScreenAction) -> Unit) {
    SettingsRow(
        leading = "●",
        title = "钱包与充值",
        destructive = false,
        trailing = null,
        onClick = { onAction(SettingsScreenAction.OpenWallet) },
    )
    SettingsRow(
        leading = "≡",
        title = "账单流水",
        destructive = false,
        trailing = null,
        onClick = { onAction(SettingsScreenAction.OpenLedger) },
    )
    SettingsRow(
        leading = "?",
        title = "帮助与客服",
        destructive = false,
        trailing = null,
        onClick = { onAction(SettingsScreenAction.OpenSupport) },
    )
}
