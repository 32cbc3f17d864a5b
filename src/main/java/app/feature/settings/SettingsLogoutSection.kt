/*
 * Renders two account-exit rows: the first only raises a caller-owned flag, and the second
 * forwards a deletion action.
 */
package app.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SettingsLogoutSection(
    onAction: (SettingsScreenAction) -> Unit,
    showLogoutConfirm: MutableState<Boolean>,
) {
    // No onAction call here; whoever owns the state decides what a true flag triggers.
    SettingsRow(
        leading = "↪",
        title = "退出当前账号",
        destructive = false,
        trailing = null,
        onClick = { showLogoutConfirm.value = true },
    )
    SettingsRow(
        leading = "×",
        title = "注销账号",
        destructive = true,
        trailing = null,
        onClick = { onAction(SettingsScreenAction.OpenDeletionFlow) },
    )
}
