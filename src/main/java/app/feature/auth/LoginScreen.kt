/*
 * Renders a phone-number and SMS-code sign-in form as a stateless composable. Every input change
 * and button press becomes a LoginScreenAction passed to onAction, and the displayed values come
 * only from LoginUiState and AgreementUiState. LoginScreen works out readiness flags from those
 * two states on each recomposition. It reuses them to enable the send-code button, the agreement
 * checkbox and the login button, and to choose the hint text through loginHint. Private helpers
 * draw the header illustration, the agreement links, the error banner and a shared text-field
 * colour set, all from the palette constants below; the two policy links go to their own
 * callbacks, not to onAction.
 */
package app.feature.auth

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.core.ui.PresentedError

private val VeyaBackground = Color(0xFFF7F6F3)
private val VeyaSurface = Color(0xFFFFFFFF)
private val VeyaSurfaceSubtle = Color(0xFFF1F0ED)
private val VeyaText = Color(0xFF18181B)
private val VeyaTextSecondary = Color(0xFF686870)
private val VeyaTextTertiary = Color(0xFF92929A)
private val VeyaDivider = Color(0xFFE6E4DF)
/**
 * The only palette colour declared internal rather than private, so other files in the same module
 * can use it; the rest are visible only here.
 */
internal val VeyaPrimary = Color(0xFF6558E8)
private val VeyaPrimarySoft = Color(0xFFEEECFF)
private val VeyaAccent = Color(0xFFE96868)

/**
 * Holds no state of its own apart from the scroll position: it reads the two UI states and reports
 * intent through the callbacks, so every change it shows must come back as a new state from
 * whoever handles onAction.
 */
@Composable
fun LoginScreen(
    state: LoginUiState,
    agreementState: AgreementUiState,
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onAction: (LoginScreenAction) -> Unit,
) {
    // A blank version string counts as not loaded. The supported checks are computed separately,
    // so loginHint can tell a missing version from one these functions reject.
    val agreementVersionLoaded = agreementState.agreementVersion.isNotBlank()
    val agreementVersionSupported = isSupportedGlobalTermsVersion(agreementState.agreementVersion)
    val privacyVersionLoaded = agreementState.privacyVersion.isNotBlank()
    val privacyVersionSupported = isSupportedGlobalPrivacyVersion(agreementState.privacyVersion)
    // The checkbox needs this flag to be enabled, and the login button needs it too. Both terms
    // and privacy versions must be present and pass their support checks.
    val requiredVersionsReady = agreementVersionLoaded &&
        agreementVersionSupported &&
        privacyVersionLoaded &&
        privacyVersionSupported
    // Counts only length, not the leading digits. Because the field strips non-digits and caps
    // input at 11, this is true exactly when the field is full.
    val mobileReady = state.mobile.length == 11
    // A non-null request ID is the only sign that a code was sent; it also switches the send
    // button label and gates the test-environment banner.
    val codeRequested = state.smsRequestId != null
    val codeReady = state.smsCode.length == 6
    // A zero or negative countdown allows sending. For example, resendAfterSec = 42 keeps the
    // button disabled and labelled "42秒" until the state counts down to 0.
    val canSendCode = mobileReady && state.resendAfterSec <= 0 && !state.busy
    // Every precondition must hold together, and busy is checked last so an in-flight request
    // disables login even when everything else is ready.
    val canLogin = requiredVersionsReady && mobileReady && codeRequested && codeReady &&
        agreementState.checked && state.adultConfirmed && !state.busy

    // The outer box fills the window with the background colour and pads its content away from
    // system bars, cutouts and the keyboard before the scrolling column lays out.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(VeyaBackground)
            .safeDrawingPadding()
            .imePadding(),
    ) {
        // Scrolling lets the lower controls stay reachable when the keyboard and insets shrink the
        // visible height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 24.dp),
        ) {
            LoginHero()

            Spacer(Modifier.height(8.dp))

            // The handler normalises input before dispatching. A paste of "138-0013-8000 9" keeps
            // only digits and is cut to 11, giving "13800138000". The +86 prefix is display-only
            // and never part of the value.
            OutlinedTextField(
                value = state.mobile,
                onValueChange = { value ->
                    onAction(LoginScreenAction.MobileChanged(value.filter { it.isDigit() }.take(11)))
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
                placeholder = { Text("请输入手机号") },
                prefix = { Text("+86 ") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = veyaTextFieldColors(),
            )

            Spacer(Modifier.height(14.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Same filtering as the phone field but capped at 6 digits, matching the codeReady
                // length check; weight(1f) gives it whatever width the fixed 112dp button leaves.
                OutlinedTextField(
                    value = state.smsCode,
                    onValueChange = { value ->
                        onAction(LoginScreenAction.CodeChanged(value.filter { it.isDigit() }.take(6)))
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !state.busy,
                    placeholder = { Text("验证码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    colors = veyaTextFieldColors(),
                )
                Button(
                    onClick = { onAction(LoginScreenAction.SendCode) },
                    modifier = Modifier.width(112.dp).height(58.dp),
                    enabled = canSendCode,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = VeyaPrimarySoft,
                        contentColor = VeyaPrimary,
                        disabledContainerColor = VeyaSurfaceSubtle,
                        disabledContentColor = VeyaTextTertiary,
                    ),
                ) {
                    Text(
                        text = when {
                            // Label order matters: with no request yet it always reads as a first
                            // send, even if a countdown value is present; after a send it shows
                            // the remaining seconds, then a resend label at 0.
                            state.smsRequestId == null -> "获取验证码"
                            state.resendAfterSec > 0 -> "${state.resendAfterSec}秒"
                            else -> "重新获取"
                        },
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // Shown only when the provider mode is exactly "dev_mock" and a code has been
            // requested, so the notice never appears before the first send.
            if (state.providerMode == "dev_mock" && state.smsRequestId != null) {
                Spacer(Modifier.height(12.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = VeyaPrimarySoft,
                ) {
                    Text(
                        text = "测试环境：验证码已模拟发送",
                        modifier = Modifier.padding(12.dp),
                        color = VeyaPrimary,
                        fontSize = 12.sp,
                    )
                }
            }

            Spacer(Modifier.height(14.dp))

            // Unlike the phone and code fields, nothing is filtered here; the value is only
            // truncated to 64 characters. The clear button sends an empty string through the same
            // action rather than resetting locally.
            OutlinedTextField(
                value = state.inviteCode,
                onValueChange = { value ->
                    onAction(LoginScreenAction.InviteCodeChanged(value.take(64)))
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
                label = { Text("邀请码（选填）") },
                placeholder = { Text("请输入邀请码") },
                trailingIcon = {
                    if (state.inviteCode.isNotEmpty()) {
                        TextButton(
                            onClick = { onAction(LoginScreenAction.InviteCodeChanged("")) },
                            enabled = !state.busy,
                        ) {
                            Text("清除")
                        }
                    }
                },
                supportingText = { Text("没有邀请码可留空") },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = veyaTextFieldColors(),
            )

            // The spacer sits inside the let block, so with no error the banner and its gap both
            // disappear and the layout does not keep an empty slot.
            state.error?.let { error ->
                Spacer(Modifier.height(14.dp))
                LoginErrorBanner(
                    error = error,
                    busy = state.busy,
                    onRetry = { onAction(LoginScreenAction.Retry) },
                )
            }

            // The spinner is only an indicator; the fields, checkboxes and buttons are disabled
            // separately through their own busy checks.
            if (state.busy) {
                Spacer(Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(30.dp),
                        color = VeyaPrimary,
                    )
                }
            }

            Spacer(Modifier.height(22.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The checkbox is disabled until both document versions are loaded and supported.
                // The current checked value is still shown, so a previously checked state remains
                // visible while disabled.
                Checkbox(
                    checked = agreementState.checked,
                    onCheckedChange = { checked -> onAction(LoginScreenAction.SetAgreementAccepted(checked)) },
                    enabled = requiredVersionsReady && !state.busy,
                    colors = CheckboxDefaults.colors(
                        checkedColor = VeyaPrimary,
                        uncheckedColor = VeyaTextTertiary,
                        checkmarkColor = Color.White,
                    ),
                )
                Spacer(Modifier.width(2.dp))
                AgreementLegalText(
                    modifier = Modifier.weight(1f),
                    onOpenUserAgreement = onOpenUserAgreement,
                    onOpenPrivacyPolicy = onOpenPrivacyPolicy,
                )
            }

            // The whole row is tappable and sends the negated current value, so tapping the label
            // text toggles the declaration just like the checkbox does.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !state.busy) {
                        onAction(LoginScreenAction.SetAdultConfirmed(!state.adultConfirmed))
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox reports the new value directly instead of negating state, and it
                // handles its own taps inside the clickable row.
                Checkbox(
                    checked = state.adultConfirmed,
                    onCheckedChange = { checked -> onAction(LoginScreenAction.SetAdultConfirmed(checked)) },
                    enabled = !state.busy,
                    colors = CheckboxDefaults.colors(
                        checkedColor = VeyaPrimary,
                        uncheckedColor = VeyaTextTertiary,
                        checkmarkColor = Color.White,
                    ),
                )
                Spacer(Modifier.width(2.dp))
                Text(
                    text = "我确认本人已年满18周岁",
                    color = VeyaTextSecondary,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
            }

            Spacer(Modifier.height(18.dp))

            // Stays disabled until canLogin holds; the disabled colours are fixed literals rather
            // than palette constants.
            Button(
                onClick = { onAction(LoginScreenAction.Login) },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                enabled = canLogin,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = VeyaPrimary,
                    contentColor = Color.White,
                    disabledContainerColor = Color(0xFFD9D6E4),
                    disabledContentColor = Color(0xFFA19DAA),
                ),
            ) {
                Text(
                    text = "登录 / 注册",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // The codeReady parameter receives whether a code was requested, and
            // verificationCodeReady receives the six-digit check. busy is not passed, so the hint
            // reflects form completeness only.
            Text(
                text = loginHint(
                    agreementVersionLoaded = agreementVersionLoaded,
                    agreementVersionSupported = agreementVersionSupported,
                    privacyVersionLoaded = privacyVersionLoaded,
                    privacyVersionSupported = privacyVersionSupported,
                    mobileReady = mobileReady,
                    codeReady = codeRequested,
                    verificationCodeReady = codeReady,
                    agreementChecked = agreementState.checked,
                    adultConfirmed = state.adultConfirmed,
                ),
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                color = VeyaTextSecondary,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )

            Spacer(Modifier.height(24.dp))

            // A fixed notice with no logic behind it; the button's canLogin check is what blocks
            // login when either box is unchecked.
            Text(
                text = "未勾选协议或成年声明时，不会完成登录并进入应用。",
                modifier = Modifier.fillMaxWidth(),
                color = VeyaTextTertiary,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

@Composable
private fun LoginHero() {
    // A fixed 228dp header. The text column is pinned top-start and the illustration top-end
    // inside the same box, so they share the height without a Row.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(228.dp),
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(top = 8.dp),
        ) {
            Text(
                text = "微遇",
                color = VeyaText,
                fontSize = 34.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 40.sp,
            )
            Text(
                text = "VEYA",
                color = VeyaTextSecondary,
                fontSize = 13.sp,
                letterSpacing = 1.8.sp,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = "每一次连接，\n都始于一次微小的相遇。",
                color = VeyaTextSecondary,
                fontSize = 16.sp,
                lineHeight = 24.sp,
            )
        }

        // Decorative illustration: two overlapping rings joined by a line, with small dots around them.
        Canvas(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 10.dp, end = 2.dp)
                .size(152.dp),
        ) {
            // All coordinates are in dp converted to pixels, so the drawing keeps its proportions
            // at any screen density inside the 152dp canvas.
            val lineWidth = 2.dp.toPx()
            // The ring centres (55,85) and (99,65) are about 48dp apart, less than twice the 41dp
            // radius, so the rings overlap. Their extents, 14 to 140dp across and 24 to 126dp
            // down, stay inside the canvas.
            drawCircle(
                color = VeyaPrimary.copy(alpha = 0.22f),
                radius = 41.dp.toPx(),
                center = Offset(55.dp.toPx(), 85.dp.toPx()),
                style = Stroke(width = lineWidth),
            )
            drawCircle(
                color = VeyaAccent.copy(alpha = 0.22f),
                radius = 41.dp.toPx(),
                center = Offset(99.dp.toPx(), 65.dp.toPx()),
                style = Stroke(width = lineWidth),
            )
            // The line runs from just inside the left filled dot at (45,83) to just inside the
            // right one at (103,60), so its ends hide under the dots drawn after it.
            drawLine(
                color = Color(0xFFD7D2FB),
                start = Offset(51.dp.toPx(), 81.dp.toPx()),
                end = Offset(100.dp.toPx(), 61.dp.toPx()),
                strokeWidth = 2.dp.toPx(),
            )
            // Drawn after the rings and line so these opaque dots paint over them; draw order
            // alone sets the layering.
            drawCircle(
                color = VeyaPrimary,
                radius = 7.dp.toPx(),
                center = Offset(45.dp.toPx(), 83.dp.toPx()),
            )
            drawCircle(
                color = VeyaAccent,
                radius = 7.dp.toPx(),
                center = Offset(103.dp.toPx(), 60.dp.toPx()),
            )
            drawCircle(
                color = Color(0xFFB9B3F4),
                radius = 4.dp.toPx(),
                center = Offset(77.dp.toPx(), 73.dp.toPx()),
            )
            drawCircle(
                color = Color(0xFFDDD9FB),
                radius = 3.dp.toPx(),
                center = Offset(25.dp.toPx(), 39.dp.toPx()),
            )
            drawCircle(
                color = Color(0xFFDDD9FB),
                radius = 3.dp.toPx(),
                center = Offset(121.dp.toPx(), 109.dp.toPx()),
            )
            drawCircle(
                color = Color(0xFFDDD9FB),
                radius = 3.dp.toPx(),
                center = Offset(129.dp.toPx(), 33.dp.toPx()),
            )
        }
    }
}

/**
 * Only the two bracketed titles are clickable. They call the open callbacks directly, and because
 * busy is not passed in, they stay tappable during a request.
 */
@Composable
private fun AgreementLegalText(
    modifier: Modifier = Modifier,
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "我已阅读并同意",
            color = VeyaTextSecondary,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )
        // clickable comes before padding, so the 14dp vertical padding is part of the touch area
        // and enlarges the tap target without moving the text.
        Text(
            text = "《用户协议》",
            modifier = Modifier
                .clickable(onClick = onOpenUserAgreement)
                .padding(vertical = 14.dp),
            color = VeyaPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )
        Text(
            text = "和",
            color = VeyaTextSecondary,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )
        Text(
            text = "《隐私政策》",
            modifier = Modifier
                .clickable(onClick = onOpenPrivacyPolicy)
                .padding(vertical = 14.dp),
            color = VeyaPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )
    }
}

/**
 * Shows the message always, the request ID and action button only when their fields are non-null.
 * The button always sends Retry no matter what its label says, and is disabled while busy.
 */
@Composable
private fun LoginErrorBanner(
    error: PresentedError,
    busy: Boolean,
    onRetry: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFFFCECEF),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = error.message,
                color = Color(0xFF7D2732),
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
            error.requestId?.let { requestId ->
                Text(
                    text = "请求编号：$requestId",
                    color = VeyaTextTertiary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            error.recoveryLabel?.let { label ->
                OutlinedButton(
                    onClick = onRetry,
                    enabled = !busy,
                    shape = RoundedCornerShape(14.dp),
                ) {
                    // The button text comes from LoginErrorBannerLabel, not from recoveryLabel
                    // directly; the label's presence decides only whether the button appears.
                    LoginErrorBannerLabel(error)
                }
            }
        }
    }
}

/**
 * Must be composable because the Material defaults it wraps read the current theme. Each text
 * field calls it, giving every field the same focused, unfocused and disabled colours.
 */
@Composable
private fun veyaTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = VeyaText,
    unfocusedTextColor = VeyaText,
    disabledTextColor = VeyaTextTertiary,
    focusedContainerColor = VeyaSurface,
    unfocusedContainerColor = VeyaSurface,
    disabledContainerColor = VeyaSurfaceSubtle,
    cursorColor = VeyaPrimary,
    focusedBorderColor = VeyaPrimary,
    unfocusedBorderColor = VeyaDivider,
    disabledBorderColor = VeyaDivider,
)

/**
 * Returns the message for the first unmet condition, checked in a fixed order: document versions,
 * phone, code request, code entry, then the two confirmations. For example, with a full phone
 * number but no code sent, it stops at the "获取验证码后即可继续" line even though later checks also fail.
 */
private fun loginHint(
    agreementVersionLoaded: Boolean,
    agreementVersionSupported: Boolean,
    privacyVersionLoaded: Boolean,
    privacyVersionSupported: Boolean,
    mobileReady: Boolean,
    codeReady: Boolean,
    verificationCodeReady: Boolean,
    agreementChecked: Boolean,
    adultConfirmed: Boolean,
): String = when {
    // Version checks come first because without them the agreement checkbox cannot be enabled, so
    // no later step could complete.
    !agreementVersionLoaded -> "用户协议版本尚未加载，请重试"
    !agreementVersionSupported -> "用户协议已更新，请更新应用后重新阅读"
    !privacyVersionLoaded -> "隐私政策版本尚未加载，请重试"
    !privacyVersionSupported -> "隐私政策已更新，请更新应用后重新阅读"
    !mobileReady -> "请输入11位手机号"
    !codeReady -> "获取验证码后即可继续"
    !verificationCodeReady -> "请输入验证码"
    !agreementChecked -> "请先阅读并同意用户协议和隐私政策"
    !adultConfirmed -> "请确认本人已年满18周岁"
    else -> "可以登录 / 注册"
}
