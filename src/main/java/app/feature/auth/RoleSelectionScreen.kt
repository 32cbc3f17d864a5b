/*
 * Renders a picker for two fixed roles plus a confirmation dialog, and sends every user
 * interaction to onAction as a RoleSelectionScreenAction. It keeps no state of its own: the
 * selection, dialog visibility and the busy and locked flags all come from RoleSelectionUiState. A
 * tap shows no visible effect until the caller updates that state. The expected order is Select,
 * then RequestConfirmation, then Confirm or DismissConfirmation from the dialog.
 */
package app.feature.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.core.ui.AdmissionScaffold

@Composable fun RoleSelectionScreen(state: RoleSelectionUiState, onAction: (RoleSelectionScreenAction) -> Unit) {
    AdmissionScaffold("选择你的角色", "角色确认后不可由客户端自行修改，请按真实身份谨慎选择。", state.busy, state.error, { onAction(RoleSelectionScreenAction.Retry) }) {
        // The first string of each pair is the value compared with selectedRole and sent in
        // Select, and the second is only the displayed label; radios are disabled while busy or
        // once roleLocked.
        listOf("male" to "男性", "female" to "女性").forEach { (role, label) -> Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(selected = state.selectedRole == role, onClick = { onAction(RoleSelectionScreenAction.Select(role)) }, enabled = !state.busy && !state.roleLocked); Text(label) } }
        // Enabled only with a selection, while not busy and not locked; it only sends
        // RequestConfirmation, and Confirm comes from the dialog.
        Button(onClick = { onAction(RoleSelectionScreenAction.RequestConfirmation) }, modifier = Modifier.fillMaxWidth(), enabled = state.selectedRole != null && !state.busy && !state.roleLocked) { Text("持久保存并进入年龄确认") }
    }
    // Dismissing the dialog by tapping outside and pressing the outlined button both send
    // DismissConfirmation.
    if (state.showConfirmation) AlertDialog(onDismissRequest = { onAction(RoleSelectionScreenAction.DismissConfirmation) }, confirmButton = { Button(onClick = { onAction(RoleSelectionScreenAction.Confirm) }) { Text("我确认并保存") } }, dismissButton = { OutlinedButton(onClick = { onAction(RoleSelectionScreenAction.DismissConfirmation) }) { Text("返回修改") } }, title = { Text("请再次确认真实角色") }, text = { Text("为避免无效匹配和账号风险，保存后将不能在普通界面修改角色。确认保存？") })
}
