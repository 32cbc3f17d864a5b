/*
 * Draws the role screen's confirm TextButton, which sends RoleSelectionScreenAction.Confirm on
 * click and is disabled while busy.
 */
package app.feature.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import app.feature.auth.RoleSelectionScreenAction

/** Confirm role button content */
internal class RoleConfirmButton(
    private val busy: Boolean,
    private val onRoleAction: (RoleSelectionScreenAction) -> Unit
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { onRoleAction(RoleSelectionScreenAction.Confirm) },
            enabled = !busy,
            content = roleConfirmLabel,
        )
    }
}

/**
 * Shared top-level label lambda with fixed text, passed as the TextButton's content slot.
 */
internal val roleConfirmLabel: @Composable RowScope.() -> Unit = { Text("确认") }
