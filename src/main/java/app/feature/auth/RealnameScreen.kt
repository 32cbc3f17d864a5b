/*
 * Renders the adult real-name verification form inside AdmissionScaffold without holding any state
 * of its own. Every edit, the consent tick, start, refresh and retry are sent out as
 * RealnameScreenAction, so the fields change only when the caller passes back an updated
 * RealnameUiState.
 */
package app.feature.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import app.core.ui.AdmissionScaffold

@Composable
fun RealnameScreen(state: RealnameUiState, onAction: (RealnameScreenAction) -> Unit) {
  AdmissionScaffold("成年实名核验", "本产品仅向年满 18 周岁的用户开放。姓名和证件号仅用于本次服务端核验。", state.busy, state.error, { onAction(RealnameScreenAction.Retry) }) {
    if (state.providerMode == "dev_mock") {
      Text("开发验证环境：当前使用实名 dev/test 模拟网关，不代表真实供应商已接通。")
    }
    // Input longer than 40 characters is cut before dispatch, so pasting 50 characters stores only
    // the first 40.
    OutlinedTextField(state.legalName, { onAction(RealnameScreenAction.NameChanged(it.take(40))) }, Modifier.fillMaxWidth(), enabled = !state.busy, label = { Text("姓名") }, singleLine = true)
    // Capped at 24 characters and masked on screen; the stored value stays unmasked.
    OutlinedTextField(state.idNumber, { onAction(RealnameScreenAction.IdNumberChanged(it.take(24))) }, Modifier.fillMaxWidth(), enabled = !state.busy, label = { Text("证件号") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
    Row(verticalAlignment = Alignment.CenterVertically) {
      Checkbox(state.consentChecked, { onAction(RealnameScreenAction.ConsentChanged(it)) }, enabled = !state.busy)
      Text("我同意进行实名与成年核验")
    }
    Text("核验状态：${state.verificationStatus}；成年状态：${state.adultStatus}")
    // Whitespace-only name or ID counts as blank, so "  " keeps the start button disabled.
    val start = !state.legalName.isBlank() && !state.idNumber.isBlank() && state.consentChecked && !state.busy
    Button(enabled = start, modifier = Modifier.fillMaxWidth(), onClick = { onAction(RealnameScreenAction.Start) }) {
      Text(if (state.verificationId == null) "开始核验" else "重新核验")
    }
    // Refresh is offered only after a verification id exists.
    if (state.verificationId != null) OutlinedButton(enabled = !state.busy, modifier = Modifier.fillMaxWidth(), onClick = { onAction(RealnameScreenAction.Refresh) }) { Text("刷新状态") }
  }
}
