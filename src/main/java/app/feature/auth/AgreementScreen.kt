/*
 * Renders the agreement confirmation step inside the shared admission scaffold from an immutable
 * state, and sends every user choice back through onAction as an AgreementScreenAction. It keeps
 * no state of its own, so the checkbox and buttons only change when the caller supplies a new
 * AgreementUiState. The scaffold's retry callback is wired to the Retry action.
 */
package app.feature.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.core.ui.AdmissionScaffold

/**
 * Blank versions show a loading placeholder. Ticking the box sends SetAccepted with the new value,
 * and it is disabled while busy.
 */
@Composable fun AgreementScreen(state: AgreementUiState,onAction:(AgreementScreenAction)->Unit){AdmissionScaffold("使用前，请先确认协议","协议版本由服务端下发；登录成功后才会保存本次确认记录。",state.busy,state.error,{onAction(AgreementScreenAction.Retry)}){Text("用户协议版本："+state.agreementVersion.ifBlank{"读取中"});Text("隐私政策版本："+state.privacyVersion.ifBlank{"读取中"});Row(verticalAlignment=Alignment.CenterVertically){Checkbox(state.checked,{onAction(AgreementScreenAction.SetAccepted(it))},enabled=!state.busy);Text("我已阅读并同意《用户协议》和《隐私政策》")}
 // Accept needs all three of checked, not busy and a non-blank agreement version. For example,
 // checked=true with agreementVersion="" keeps it disabled. Reject stays usable unless busy.
 if(state.rejected)Text("不同意协议将无法继续使用。你可以重新勾选后继续。",modifier=Modifier.padding(vertical=4.dp));Button({onAction(AgreementScreenAction.Accept)},modifier=Modifier.fillMaxWidth(),enabled=state.checked&&!state.busy&&state.agreementVersion.isNotBlank()){Text("同意并继续")};OutlinedButton({onAction(AgreementScreenAction.Reject)},modifier=Modifier.fillMaxWidth(),enabled=!state.busy){Text("不同意并退出")}}}
