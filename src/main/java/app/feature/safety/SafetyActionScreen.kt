/*
 * Renders the safety flow for one chat partner as a single composable that switches between a main
 * page, a report form and two success pages, with the current page held in a saveable string, plus
 * a block confirmation dialog. Every user intent leaves through the onAction callback: the screen
 * only reads SafetyActionUiState and never changes it. Reporting selects the "report" type and
 * submits from the form. Blocking selects "block" and submits straight from the dialog, so
 * SelectType is sent before Submit on both paths. When state.resultMessage comes back as a known
 * completion code, the page flips to the matching success page, and state.busy disables inputs and
 * guards dismissal throughout.
 */
package app.feature.safety

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.core.ui.SettingsScaffold
import app.core.ui.SettingsUiColors

/**
 * Fixed report reasons in display order. Each code is what ReasonChanged sends and what ReportPage
 * compares with state.reasonCode to mark the selected row, so two reasons sharing a code would
 * both show as selected.
 */
private val reportReasons = listOf(
    SafetyReason("harassment", "骚扰或令人不适"),
    SafetyReason("sexual", "色情、招嫖或性相关内容"),
    SafetyReason("fraud", "诈骗或金钱风险"),
    SafetyReason("threat", "威胁、暴力或人身安全风险"),
    SafetyReason("minor_risk", "未成年人相关风险"),
    SafetyReason("other", "其他不当行为"),
)

/**
 * Page routing lives in local saveable state rather than in SafetyActionUiState, so it survives
 * recreation but the caller cannot set it directly. The caller moves the screen to a success page
 * only through resultMessage.
 */
@Composable
fun SafetyActionScreen(
    state: SafetyActionUiState,
    onAction: (SafetyActionScreenAction) -> Unit,
) {
    // Unknown values fall into the else branches below, so any string other than the three named
    // pages renders the main page with the default title.
    var page by rememberSaveable { mutableStateOf("main") }
    // Saveable as well, so an open block dialog is shown again after recreation.
    var showBlockConfirm by rememberSaveable { mutableStateOf(false) }

    // Keying on both fields reruns the effect when either changes, but only resultMessage picks
    // the page; any other value leaves the current page unchanged. Example: a report submit whose
    // result sets resultMessage to "report_submitted" moves the form to the report success page.
    LaunchedEffect(state.resultMessage, state.actionType) {
        // The block success page only offers exits through Back, while the report success page can
        // return to main or go on to block.
        when (state.resultMessage) {
            "report_submitted" -> page = "report_success"
            "block_completed" -> page = "block_success"
        }
    }

    if (showBlockConfirm) {
        // Outside taps and system back are ignored while busy, and both buttons are disabled then
        // too. Confirm closes the dialog first, then sends SelectType("block") before Submit, so
        // the submit carries the block type even if "report" was selected earlier.
        AlertDialog(
            onDismissRequest = { if (!state.busy) showBlockConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showBlockConfirm = false
                    onAction(SafetyActionScreenAction.SelectType("block"))
                    onAction(SafetyActionScreenAction.Submit)
                    },
                    enabled = !state.busy,
                ) { Text("拉黑此用户", color = SettingsUiColors.Danger) }
            },
            dismissButton = {
                TextButton(onClick = { showBlockConfirm = false }, enabled = !state.busy) {
                    Text("取消")
                }
            },
            title = { Text("拉黑此用户？") },
            text = {
                Text(
                    "拉黑后，双方将不能继续联系，也不能再添加彼此为朋友。你可以稍后在可见入口中解除拉黑。",
                    color = SettingsUiColors.TextSecondary,
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                )
            },
            containerColor = SettingsUiColors.Surface,
        )
    }

    // The title follows the same page strings as the content switch below, with the else branch
    // covering "main".
    val title = when (page) {
        "report" -> "举报对方"
        "report_success" -> "举报已提交"
        "block_success" -> "已拉黑"
        else -> "安全与举报"
    }

    // Back always leaves the screen from the main page and the block success page. From another
    // sub-page it returns to main, but only when not busy, so an in-flight submit keeps its page.
    // Retry sends Submit again with whatever type was last selected.
    SettingsScaffold(
        title = title,
        busy = state.busy,
        error = state.error,
        onBack = {
            if (page == "main" || page == "block_success") {
                onAction(SafetyActionScreenAction.Back)
            } else if (!state.busy) {
                // Only the local page changes here; the selected type, reason and description in
                // state are left as they were, so reopening the report form shows the earlier
                // input.
                page = "main"
            }
        },
        onRetry = { onAction(SafetyActionScreenAction.Submit) },
    ) {
        // Each page emits its children directly into the scaffold's content lambda with no wrapper
        // of its own.
        when (page) {
            "report" -> ReportPage(state, onAction)
            "report_success" -> ReportSuccessPage(
                onBlock = { showBlockConfirm = true },
                onBack = { page = "main" },
            )
            "block_success" -> BlockSuccessPage(
                onBack = { onAction(SafetyActionScreenAction.Back) },
            )
            else -> SafetyHomePage(
                state = state,
                onReport = {
                    onAction(SafetyActionScreenAction.SelectType("report"))
                    page = "report"
                },
                onBlock = { showBlockConfirm = true },
            )
        }
    }
}

/**
 * Neither card submits anything by itself. onReport selects the report type and opens the form,
 * and onBlock only opens the confirmation dialog.
 */
@Composable
private fun SafetyHomePage(
    state: SafetyActionUiState,
    onReport: () -> Unit,
    onBlock: () -> Unit,
) {
    // The name shown comes from state.targetDisplayName, with a fallback applied inside
    // PersonSummary when it is blank.
    PersonSummary(state.targetDisplayName)
    Spacer(Modifier.height(4.dp))
    Text(
        "你想怎么处理？",
        color = SettingsUiColors.TextPrimary,
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
    )
    Text(
        "举报和拉黑是两件不同的事。你可以只举报，也可以单独拉黑。",
        color = SettingsUiColors.TextSecondary,
        fontSize = 14.sp,
        lineHeight = 21.sp,
    )

    // Both cards are disabled while busy, so a second action cannot start during a request.
    SafetyTaskCard(
        title = "举报此用户",
        description = "向平台提交问题和当前对话证据，由平台审核处理",
        danger = false,
        enabled = !state.busy,
        onClick = onReport,
    )
    SafetyTaskCard(
        title = "拉黑此用户",
        description = "结束当前关系与对话，并停止双方继续联系",
        danger = true,
        enabled = !state.busy,
        onClick = onBlock,
    )

    Text(
        "平台会根据系统记录核验举报与拉黑结果。",
        modifier = Modifier.padding(top = 4.dp),
        color = SettingsUiColors.TextTertiary,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

/**
 * The form holds no state of its own. The selected reason and the description are read back from
 * state on each recomposition, so a tap or keystroke shows only once the caller reflects the
 * action into state.
 */
@Composable
private fun ReportPage(
    state: SafetyActionUiState,
    onAction: (SafetyActionScreenAction) -> Unit,
) {
    Text(
        "请选择最主要的问题",
        color = SettingsUiColors.TextPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
    reportReasons.forEach { reason ->
        ReasonRow(
            label = reason.label,
            selected = state.reasonCode == reason.code,
            enabled = !state.busy,
            onClick = { onAction(SafetyActionScreenAction.ReasonChanged(reason.code)) },
        )
    }

    // Input is cut to its first 1000 characters before it is sent, so pasting 1200 characters
    // stores only the first 1000. The field grows from three to six visible lines.
    OutlinedTextField(
        value = state.description,
        onValueChange = { onAction(SafetyActionScreenAction.DescriptionChanged(it.take(1000))) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.busy,
        label = { Text("补充说明，选填") },
        placeholder = { Text("请避免填写身份证号、银行卡号等敏感信息。") },
        maxLines = 6,
        minLines = 3,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = SettingsUiColors.Primary,
            unfocusedBorderColor = SettingsUiColors.Divider,
            focusedLabelColor = SettingsUiColors.Primary,
            unfocusedLabelColor = SettingsUiColors.TextSecondary,
        ),
    )

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = SettingsUiColors.SurfaceSubtle,
    ) {
        Text(
            "提交后，平台开发者可以查看你选择的对话与必要调查信息。",
            modifier = Modifier.padding(14.dp),
            color = SettingsUiColors.TextSecondary,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
    }

    // Enabled only when idle, a target user id is present and a non-blank reason is chosen; the
    // description may stay empty. The type is set to "report" again right before Submit, so this
    // button always submits a report whatever type was selected before.
    Button(
        onClick = {
            onAction(SafetyActionScreenAction.SelectType("report"))
            onAction(SafetyActionScreenAction.Submit)
        },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        enabled = !state.busy && state.targetUserId != null && state.reasonCode.isNotBlank(),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = SettingsUiColors.Primary),
    ) { Text("提交举报", fontWeight = FontWeight.SemiBold) }
}

/**
 * A radio-style row whose selection is passed in rather than remembered, so the parent's
 * comparison with state.reasonCode decides which row looks selected.
 */
@Composable
private fun ReasonRow(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // A selected row gets a 2 dp primary border and a soft tint at 28 percent alpha; an unselected
    // row gets a 1 dp divider border on the plain surface.
    val borderColor = if (selected) SettingsUiColors.Primary else SettingsUiColors.Divider
    val borderWidth = if (selected) 2.dp else 1.dp
    val background = if (selected) {
        SettingsUiColors.PrimarySoft.copy(alpha = 0.28f)
    } else {
        SettingsUiColors.Surface
    }
    // clickable sits after background and border but before padding, so the whole rounded area,
    // padding included, is the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .background(background, RoundedCornerShape(14.dp))
            .border(borderWidth, borderColor, RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 20 dp ring, filled with a 10 dp dot only when selected.
        Box(
            modifier = Modifier
                .size(20.dp)
                .border(
                    2.dp,
                    if (selected) SettingsUiColors.Primary else SettingsUiColors.TextTertiary,
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .background(SettingsUiColors.Primary, CircleShape),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Text(label, color = SettingsUiColors.TextPrimary, fontSize = 14.sp)
    }
}

/**
 * Both buttons are always enabled. Block opens the same confirmation dialog as the main page, and
 * back returns to main locally without sending any action.
 */
@Composable
private fun ReportSuccessPage(
    onBlock: () -> Unit,
    onBack: () -> Unit,
) {
    SuccessCard(
        title = "我们已收到你的举报",
        description = "平台会结合当前对话和系统记录进行审核。举报本身不会自动拉黑对方。",
    )
    Button(
        onClick = onBlock,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        enabled = true,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = SettingsUiColors.Danger),
    ) { Text("现在拉黑此用户", fontWeight = FontWeight.SemiBold) }
    OutlinedButton(
        onClick = onBack,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        enabled = true,
        shape = RoundedCornerShape(14.dp),
    ) { Text("返回") }
}

/**
 * The only button sends Back to the caller, matching how the scaffold's back handles this page, so
 * no path leads from here to the main page.
 */
@Composable
private fun BlockSuccessPage(onBack: () -> Unit) {
    SuccessCard(
        title = "已停止双方联系",
        description = "当前关系和对话已结束。以后解除拉黑也不会恢复这段关系或历史对话。",
    )
    Button(
        onClick = onBack,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        enabled = true,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = SettingsUiColors.Primary),
    ) { Text("完成") }
}

@Composable
private fun PersonSummary(name: String) {
    // Trimming first means a name of only spaces shows the fallback. The avatar letter is the
    // first character of the trimmed name, so "  Ann" shows "A".
    val safeName = name.trim().ifBlank { "对方" }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = SettingsUiColors.Surface,
        border = BorderStroke(1.dp, SettingsUiColors.Divider),
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .background(SettingsUiColors.PrimarySoft, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    safeName.take(1),
                    color = SettingsUiColors.Primary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    safeName,
                    color = SettingsUiColors.TextPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text("当前对话中的用户", color = SettingsUiColors.TextSecondary, fontSize = 13.sp)
            }
        }
    }
}

/**
 * danger switches the icon background, the icon glyph and colour, and the title colour together,
 * while the description always uses secondary text. When disabled, the card looks the same and
 * only its click is turned off.
 */
@Composable
private fun SafetyTaskCard(
    title: String,
    description: String,
    danger: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val iconBackground = if (danger) SettingsUiColors.DangerSoft else SettingsUiColors.PrimarySoft
    val iconColor = if (danger) SettingsUiColors.Danger else SettingsUiColors.Primary
    val titleColor = if (danger) SettingsUiColors.Danger else SettingsUiColors.TextPrimary
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 84.dp)
            .background(SettingsUiColors.Surface, RoundedCornerShape(16.dp))
            .border(1.dp, SettingsUiColors.Divider, RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .background(iconBackground, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (danger) "×" else "!",
                color = iconColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(13.dp))
        // The weight gives the text column the width left after the icon and the chevron, so long
        // descriptions wrap instead of pushing the chevron off the card.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = titleColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                description,
                color = SettingsUiColors.TextSecondary,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
        }
        Text("›", color = SettingsUiColors.TextTertiary, fontSize = 24.sp)
    }
}

/**
 * Shared by both success pages: a success-tinted card with the title and description 7 dp apart
 * inside 18 dp of padding.
 */
@Composable
private fun SuccessCard(
    title: String,
    description: String,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = SettingsUiColors.SuccessSoft,
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = SettingsUiColors.Success, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                description,
                color = SettingsUiColors.TextSecondary,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
        }
    }
}
