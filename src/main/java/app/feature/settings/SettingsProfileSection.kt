/*
 * Renders profile rows: the editing row always appears, the display-photo row only for one role,
 * and each click is forwarded to onAction.
 */
package app.feature.settings

import androidx.compose.runtime.Composable

@Composable
internal fun SettingsProfileSection(
    onAction: (SettingsScreenAction) -> Unit,
    state: SettingsUiState,
) {
    SettingsRow(
        leading = "◉",
        title = "编辑资料",
        destructive = false,
        trailing = null,
        onClick = { onAction(SettingsScreenAction.OpenProfileEdit) },
    )

    // Case-sensitive exact match; any other role, including "Female", omits the row.
    if (state.role == "female") {
        // A count of 3 and a max of 9 give "3 / 9".
        val label = "${state.displayPhotoCount} / ${state.displayPhotoMax}"
        SettingsRow(
            leading = "▧",
            title = "展示照片",
            destructive = false,
            trailing = label,
            onClick = { onAction(SettingsScreenAction.OpenDisplayPhotos) },
        )
    }
}
