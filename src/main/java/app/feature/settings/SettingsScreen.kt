/*
 * Builds the settings page from a SettingsUiState snapshot and reports every tap or edit upward as
 * a SettingsScreenAction through onAction, so nothing here changes that state directly.
 * SettingsScaffold receives the busy and error flags, plus Back and RefreshProfile as its back and
 * retry callbacks. The only state held locally is whether the logout confirmation is open, so the
 * action is sent only after the user confirms. The profile header, the grouped rows and the
 * deletion panel all read the same state object, and each is redrawn whenever the caller passes a
 * new one.
 */
package app.feature.settings

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.core.ui.SettingsScaffold
import app.core.ui.SettingsUiColors

@Composable
fun SettingsScreen(state: SettingsUiState, onAction: (SettingsScreenAction) -> Unit) {
    // Plain remember, so the open dialog belongs to this composition only and the caller's state
    // never learns about it.
    val showLogoutConfirm = remember { mutableStateOf(false) }
    SettingsScaffold(
        title = "设置",
        busy = state.busy,
        error = state.error,
        onBack = { onAction(SettingsScreenAction.Back) },
        onRetry = { onAction(SettingsScreenAction.RefreshProfile) },
    ) {
        ProfileHeader(state)
        // Drawn only while infoMessage is non-null, so clearing that field in the state removes
        // the line.
        state.infoMessage?.let { Text(it, color = SettingsUiColors.Success, fontSize = 13.sp) }
        SettingsGroup { SettingsProfileSection(onAction, state) }
        SettingsGroup { SettingsSupportSection(onAction) }
        SettingsGroup {
            SettingsRow(leading = "✉", title = "我的会话", destructive = false, trailing = null, onClick = { onAction(SettingsScreenAction.OpenConversations) })
            SettingsPrivacySection(onAction)
            // The trailing text appears only while policyVisible is true; if no version was
            // recorded it shows the fallback label instead, and a null trailing hides the text
            // entirely. Each tap sends TogglePolicy, so the caller decides whether the version is
            // visible.
            SettingsRow(
                leading = "ⓘ",
                title = "已同意的协议版本",
                destructive = false,
                trailing = if (state.policyVisible) state.acceptedAgreementVersion ?: "未记录" else null,
                onClick = { onAction(SettingsScreenAction.TogglePolicy) },
            )
        }
        // The section receives the same MutableState that opens the dialog below, so it can only
        // open the dialog and cannot log out by itself.
        SettingsGroup { SettingsLogoutSection(onAction, showLogoutConfirm) }
        // The deletion panel sits inside the scaffold's content only while deletionFlowVisible is
        // true; CloseDeletionFlow is how the panel asks to hide itself.
        if (state.deletionFlowVisible) DeletionFlow(state, onAction)
    }
    // The dialog is drawn outside the scaffold content. Both buttons and a dismiss clear the flag
    // first, and only the confirm button sends Logout.
    if (showLogoutConfirm.value) {
        AlertDialog(
            onDismissRequest = { showLogoutConfirm.value = false },
            title = { Text("退出当前账号？") },
            text = { Text("退出后需要重新验证手机号登录。") },
            confirmButton = {
                TextButton(onClick = { showLogoutConfirm.value = false; onAction(SettingsScreenAction.Logout) }) { Text("退出") }
            },
            dismissButton = { TextButton(onClick = { showLogoutConfirm.value = false }) { Text("取消") } },
        )
    }
}

/** One settings row: a glyph, the title, an optional trailing text; destructive rows are red. */
@Composable
internal fun SettingsRow(leading: String, title: String, destructive: Boolean, trailing: String?, onClick: () -> Unit) {
    val color = if (destructive) SettingsUiColors.Danger else SettingsUiColors.TextPrimary
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph keeps the accent colour unless the row is destructive, in which case glyph and
        // title share the danger colour.
        Text(leading, Modifier.width(28.dp), color = if (destructive) color else SettingsUiColors.Primary)
        Text(title, Modifier.weight(1f), color = color, fontSize = 15.sp)
        trailing?.let { Text(it, color = SettingsUiColors.TextTertiary, fontSize = 13.sp) }
        Text("›", Modifier.padding(start = 8.dp), color = SettingsUiColors.TextTertiary)
    }
}

@Composable
private fun SettingsGroup(content: @Composable () -> Unit) {
    // A rounded surface with no padding of its own, so each row's padding and click area reach its
    // edges.
    Column(Modifier.fillMaxWidth().background(SettingsUiColors.Surface, RoundedCornerShape(16.dp))) { content() }
}

@Composable
private fun ProfileHeader(state: SettingsUiState) {
    // Decoding is cached per avatarJpeg value. A ByteArray key compares by identity, so a new
    // array re-decodes even when its bytes are the same. decodeByteArray returns null for bytes it
    // cannot decode, and that falls back to the initial placeholder, just like a null avatar.
    val avatar = remember(state.avatarJpeg) { state.avatarJpeg?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap() }
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (avatar != null) {
            Image(avatar, "头像", Modifier.size(64.dp).clip(CircleShape))
        } else {
            Box(Modifier.size(64.dp).background(SettingsUiColors.PrimarySoft, CircleShape), contentAlignment = Alignment.Center) {
                // take(1) gives an empty string for an empty nickname, which leaves a plain
                // circle.
                Text(state.nickname.take(1), color = SettingsUiColors.Primary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(14.dp))
        Column {
            Text(state.nickname.ifBlank { "未设置昵称" }, color = SettingsUiColors.TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Only the roles "male" and "female" produce a label, and a null birthYear is dropped.
            // The remaining parts are joined with " · ", so a female with birthYear 1990 gets two
            // parts, while an unknown role and no year give an empty string.
            val details = listOfNotNull(
                when (state.role) { "male" -> "男性"; "female" -> "女性"; else -> null },
                state.birthYear?.let { "$it 年" },
            ).joinToString(" · ")
            // The line is skipped when no details part survived, so no empty row takes up space.
            if (details.isNotEmpty()) Text(details, color = SettingsUiColors.TextSecondary, fontSize = 13.sp)
            if (state.bio.isNotBlank()) Text(state.bio, color = SettingsUiColors.TextSecondary, fontSize = 13.sp)
        }
    }
}

/** Account deletion: blockers first, then the request with a reason, or the cancel while cooling off. */
@Composable
private fun DeletionFlow(state: SettingsUiState, onAction: (SettingsScreenAction) -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(SettingsUiColors.DangerSoft, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("注销账号", color = SettingsUiColors.Danger, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // While deletion is cooling off, only the end time and the cancel button are shown; the
        // blocker check and the request form belong to the other branch.
        if (state.deletionStatus == "cooling_off") {
            Text("注销申请冷静期中" + (state.coolingOffEndsAt?.let { "，将于 $it 生效" } ?: ""), color = SettingsUiColors.TextPrimary)
            Button(onClick = { onAction(SettingsScreenAction.CancelDeletion) }, enabled = !state.busy) { Text("撤销注销申请") }
        } else {
            // Blockers, their counts and the suggested resolutions come from the last
            // CheckDeletionBlockers result held in the state; this code only lists them.
            state.blockerMessage?.let { Text(it, color = SettingsUiColors.TextPrimary) }
            state.blockers.forEach { Text("· ${it.message}（${it.count}）", color = SettingsUiColors.TextSecondary, fontSize = 13.sp) }
            state.resolutionActions.forEach { Text("建议：$it", color = SettingsUiColors.TextSecondary, fontSize = 13.sp) }
            OutlinedButton(onClick = { onAction(SettingsScreenAction.CheckDeletionBlockers) }, enabled = !state.busy) { Text("检查能否注销") }
            // canDelete is nullable, so the form stays hidden both before any check (null) and
            // after a check that says false.
            if (state.canDelete == true) {
                OutlinedTextField(
                    value = state.deletionReason,
                    onValueChange = { onAction(SettingsScreenAction.DeletionReasonChanged(it)) },
                    label = { Text("注销原因（可选）") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(
                    onClick = { onAction(SettingsScreenAction.RequestDeletion) },
                    enabled = !state.busy,
                    colors = ButtonDefaults.buttonColors(containerColor = SettingsUiColors.Danger),
                ) { Text("确认注销") }
            }
        }
        // Close stays enabled even while busy, unlike the request buttons.
        TextButton(onClick = { onAction(SettingsScreenAction.CloseDeletionFlow) }) { Text("关闭") }
    }
}
