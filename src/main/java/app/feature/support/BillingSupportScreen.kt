/*
 * Renders the billing support flow as a set of pages chosen by the string state.page, each page
 * drawing from fields of BillingSupportUiState. Every tap becomes a BillingSupportScreenAction
 * sent to the caller, which moves between pages by changing state.page and the selected item or
 * ticket. Records and tickets are rows built by SupportRow, and itemTitle and issueLabel turn
 * server values into display text. Pages that need a selected item or ticket draw nothing while
 * that selection is null.
 */
package app.feature.support

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.core.network.BillingSupportItemData
import app.core.network.BillingTicketListItemData
import app.core.ui.SettingsScaffold
import app.core.ui.SettingsUiColors

/**
 * Pairs of a server issue type and its label. Their order sets the order of the home page rows,
 * and issueLabel looks labels up here.
 */
private val issueTypes = listOf("recharge_dispute" to "充值问题", "call_billing_dispute" to "通话计费问题")
/**
 * Each topic value is sent in SelectTopic; the label is only displayed.
 */
private val topics = listOf("not_credited" to "付款后未到账", "amount_wrong" to "金额不对", "other" to "其他问题")

/** Billing support: issue types, the matching records, a ticket for one record, and ticket follow-ups. */
@Composable
fun BillingSupportScreen(state: BillingSupportUiState, onAction: (BillingSupportScreenAction) -> Unit) {
    SettingsScaffold(
        title = "帮助与客服",
        busy = state.busy,
        error = state.error,
        onBack = { onAction(BillingSupportScreenAction.Back) },
        onRetry = { onAction(BillingSupportScreenAction.Retry) },
    ) {
        // A page string not matched below draws nothing but the scaffold.
        when (state.page) {
            "home" -> {
                issueTypes.forEach { (value, label) -> SupportRow(label, null) { onAction(BillingSupportScreenAction.OpenIssueType(value)) } }
                SupportRow("我的工单", null) { onAction(BillingSupportScreenAction.OpenTickets) }
            }
            "issues" -> topics.forEach { (value, label) -> SupportRow(label, null) { onAction(BillingSupportScreenAction.SelectTopic(value)) } }
            "records" -> {
                Text("选择有问题的记录", color = SettingsUiColors.TextSecondary, fontSize = 13.sp)
                // The empty message is held back while busy, so it does not flash up while records
                // are still loading.
                if (state.items.isEmpty() && !state.busy) Text("没有可选的记录。", color = SettingsUiColors.TextTertiary)
                state.items.forEach { item ->
                    SupportRow(itemTitle(item), item.displayStatus, highlighted = item.referenceId == state.preferredReferenceId) {
                        onAction(BillingSupportScreenAction.SelectItem(item.referenceId))
                    }
                }
            }
            "diagnosis" -> state.selectedItem?.let { item ->
                Text(itemTitle(item), color = SettingsUiColors.TextPrimary, fontWeight = FontWeight.SemiBold)
                Text("记录状态：${item.displayStatus}。到账和扣费以服务端记录为准。", color = SettingsUiColors.TextSecondary, fontSize = 13.sp)
                Button(onClick = { onAction(BillingSupportScreenAction.NeedFurtherHelp) }, colors = primaryButton()) { Text("仍需帮助，提交工单") }
            }
            "existing_ticket" -> state.selectedItem?.let { item ->
                Text("这条记录已有处理中的工单（${item.activeTicketDisplayStatus ?: "处理中"}）。", color = SettingsUiColors.TextPrimary)
                // This page only offers the ticket list, so a second ticket for the same record
                // cannot be started here.
                OutlinedButton(onClick = { onAction(BillingSupportScreenAction.OpenTickets) }) { Text("查看我的工单") }
            }
            "form" -> {
                // The form shows the selected record's title if there is one, but the description
                // field and submit are drawn either way.
                state.selectedItem?.let { Text(itemTitle(it), color = SettingsUiColors.TextPrimary, fontWeight = FontWeight.SemiBold) }
                OutlinedTextField(
                    value = state.description,
                    onValueChange = { onAction(BillingSupportScreenAction.DescriptionChanged(it)) },
                    label = { Text("问题描述") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                )
                // Submit is disabled while busy, so a request in flight cannot be sent twice from
                // this button.
                Button(onClick = { onAction(BillingSupportScreenAction.Submit) }, enabled = !state.busy, colors = primaryButton()) { Text("提交工单") }
            }
            "submitted" -> Text("工单已提交（${state.submittedDisplayStatus ?: state.ticketStatus ?: "已受理"}），编号 ${state.ticketId ?: "—"}。", color = SettingsUiColors.TextPrimary)
            "tickets" -> {
                // Held back while busy, like the empty records message.
                if (state.tickets.isEmpty() && !state.busy) Text("还没有工单。", color = SettingsUiColors.TextTertiary)
                state.tickets.forEach { ticket ->
                    SupportRow("工单 #${ticket.ticketId} · ${issueLabel(ticket.issueType)}", ticket.displayStatus) {
                        onAction(BillingSupportScreenAction.SelectTicket(ticket.ticketId))
                    }
                }
            }
            "ticket_detail" -> state.selectedTicket?.let { ticket -> TicketDetail(ticket, onAction) }
            "supplement" -> {
                // The prompts come from the selected ticket; with no ticket or no prompts, only
                // the input and button are drawn.
                state.selectedTicket?.requestedPrompts?.forEach { Text("· $it", color = SettingsUiColors.TextSecondary, fontSize = 13.sp) }
                OutlinedTextField(
                    value = state.supplementContent,
                    onValueChange = { onAction(BillingSupportScreenAction.SupplementChanged(it)) },
                    label = { Text("补充说明") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                )
                Button(onClick = { onAction(BillingSupportScreenAction.SubmitSupplement) }, enabled = !state.busy, colors = primaryButton()) { Text("提交补充材料") }
            }
            "supplemented" -> Text("补充材料已提交，客服会继续处理。", color = SettingsUiColors.TextPrimary)
        }
    }
}

@Composable
private fun TicketDetail(ticket: BillingTicketListItemData, onAction: (BillingSupportScreenAction) -> Unit) {
    Text("工单 #${ticket.ticketId}", color = SettingsUiColors.TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    Text("${issueLabel(ticket.issueType)} · ${ticket.displayStatus}", color = SettingsUiColors.TextSecondary)
    Text("创建于 ${ticket.createdAt}", color = SettingsUiColors.TextTertiary, fontSize = 12.sp)
    ticket.dueAt?.let { Text("请在 $it 前补充材料", color = SettingsUiColors.Danger, fontSize = 12.sp) }
    // The supplement entry appears only when the ticket is flagged as waiting on the user.
    if (ticket.needsUserAction) {
        Button(onClick = { onAction(BillingSupportScreenAction.OpenSupplement) }, colors = primaryButton()) { Text("补充材料") }
    }
}

@Composable
private fun SupportRow(title: String, trailing: String?, highlighted: Boolean = false, onClick: () -> Unit) {
    // Background comes before clickable and padding after it, so the whole padded rounded area
    // reacts to taps.
    Column(
        Modifier.fillMaxWidth()
            .background(if (highlighted) SettingsUiColors.PrimarySoft else SettingsUiColors.Surface, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        Text(title, color = SettingsUiColors.TextPrimary)
        trailing?.let { Text(it, color = SettingsUiColors.TextTertiary, fontSize = 12.sp) }
    }
}

/**
 * Composable because ButtonDefaults.buttonColors can only be called inside composition.
 */
@Composable
private fun primaryButton() = ButtonDefaults.buttonColors(containerColor = SettingsUiColors.Primary)

/**
 * An issue type missing from issueTypes is shown as its raw value instead of being hidden.
 */
private fun issueLabel(issueType: String) = issueTypes.firstOrNull { it.first == issueType }?.second ?: issueType

/**
 * Call disputes show media type, seconds and coins; any other issue type is formatted as a
 * recharge. Null numbers print as 0. amountFen 1250 becomes "¥12.50" through division by 100.0.
 * take(16) keeps the timestamp up to minutes in an ISO-style string, and the 'T' becomes a space.
 */
private fun itemTitle(item: BillingSupportItemData): String = when (item.issueType) {
    "call_billing_dispute" -> "${if (item.mediaType == "video") "视频" else "语音"}通话 ${item.connectedSeconds ?: 0} 秒 · ${item.chargedCoins ?: 0} 金币"
    else -> "充值 ¥%.2f · %d 金币".format((item.amountFen ?: 0) / 100.0, item.coinAmount ?: 0)
} + " · ${item.occurredAt.take(16).replace('T', ' ')}"
