/*
 * Shows a paged list of users the viewer has blocked, and lets them unblock one after confirming
 * in a dialog. All data arrives in BlockedUsersUiState: busy, error, feedback, items and
 * nextCursor. Every user intent leaves as a BlockedUsersScreenAction passed to onAction, so the
 * caller owns fetching, paging and unblocking. The only state the screen holds itself is which
 * user is awaiting confirmation. Tapping a row's button stores that user, which opens the dialog,
 * and confirming clears it and sends Unblock with the user's targetUserId.
 */
package app.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.core.network.BlockedUserData
import app.core.ui.SettingsScaffold
import app.core.ui.SettingsUiColors

@Composable
fun BlockedUsersScreen(
    state: BlockedUsersUiState,
    onAction: (BlockedUsersScreenAction) -> Unit,
) {
    // Non-null means the confirmation dialog is shown for that user. It is held with remember, so
    // it survives recomposition but not recreation of the composition.
    var pendingUnblock by remember { mutableStateOf<BlockedUserData?>(null) }

    SettingsScaffold(
        title = "已拉黑用户",
        busy = state.busy,
        error = state.error,
        onBack = remember(onAction) { { onAction(BlockedUsersScreenAction.Back) } },
        onRefresh = remember(onAction) { { onAction(BlockedUsersScreenAction.Refresh) } },
    ) {
        Text(
            text = "这里仅显示你主动拉黑的用户。解除拉黑不会恢复之前结束的关系或会话，也不会自动重新匹配。",
            color = SettingsUiColors.TextSecondary,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )

        // The success banner appears only while the state carries a feedback message.
        state.feedback?.let { feedback ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SettingsUiColors.SuccessSoft, RoundedCornerShape(16.dp))
                    .padding(14.dp),
            ) {
                Text(
                    text = feedback,
                    color = SettingsUiColors.Success,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
            }
        }

        // The empty placeholder needs all three conditions. During the first load, or after a
        // failed load with no items, it stays hidden, so an empty list is never presented as
        // having no blocked users.
        if (!state.busy && state.items.isEmpty() && state.error == null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SettingsUiColors.Surface, RoundedCornerShape(16.dp))
                    .padding(20.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("暂无已拉黑用户", color = SettingsUiColors.TextPrimary, fontWeight = FontWeight.Bold)
                    Text("你主动拉黑的用户会显示在这里。", color = SettingsUiColors.TextSecondary, fontSize = 13.sp)
                }
            }
        }

        state.items.forEach { item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SettingsUiColors.Surface, RoundedCornerShape(16.dp))
                    .padding(horizontal = 15.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .background(SettingsUiColors.SurfaceSubtle, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The avatar letter is the first character after trimming. For example, "
                    // Amy" gives "A", and an empty or all-space nickname falls back to the fixed
                    // character.
                    Text(
                        text = item.nickname.trim().firstOrNull()?.toString() ?: "用",
                        color = SettingsUiColors.TextSecondary,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    // ifBlank also treats a whitespace-only nickname as missing and shows the
                    // generic label instead.
                    Text(
                        text = item.nickname.ifBlank { "用户" },
                        color = SettingsUiColors.TextPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text("已拉黑", color = SettingsUiColors.TextTertiary, fontSize = 11.sp)
                }
                // While busy, the button is disabled, so no new confirmation can start during a
                // pending request.
                TextButton(
                    onClick = remember(item) { { pendingUnblock = item } },
                    enabled = !state.busy,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Text("解除拉黑")
                }
            }
        }

        // A non-null cursor means another page exists. LoadMore leaves appending that page to the
        // caller.
        if (state.nextCursor != null) {
            TextButton(
                onClick = remember(onAction) { { onAction(BlockedUsersScreenAction.LoadMore) } },
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) {
                Text("加载更多")
            }
        }
    }

    pendingUnblock?.let { item ->
        AlertDialog(
            onDismissRequest = { if (!state.busy) pendingUnblock = null },
            title = { Text("解除拉黑${item.nickname.ifBlank { "该用户" }}？") },
            text = {
                Text("解除后，你可能再次看到对方。历史关系不会自动恢复，如需重新连接需要双方后续重新确认。")
            },
            confirmButton = {
                TextButton(
                    enabled = !state.busy,
                    onClick = remember(onAction, item) {
                        {
                            // The state is cleared before dispatching so the dialog closes at
                            // once. The lambda has already captured item, so its targetUserId is
                            // still available for the Unblock action.
                            pendingUnblock = null
                            onAction(BlockedUsersScreenAction.Unblock(item.targetUserId))
                        }
                    },
                ) {
                    Text("确认解除")
                }
            },
            dismissButton = {
                TextButton(enabled = !state.busy, onClick = { pendingUnblock = null }) {
                    // Cancel only clears the local selection and sends no action.
                    Text("取消")
                }
            },
        )
    }
}
