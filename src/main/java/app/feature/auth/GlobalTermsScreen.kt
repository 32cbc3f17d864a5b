/*
 * Shows the global terms of service in Chinese or English, with a language toggle and back
 * navigation. GlobalTermsScreen first checks the version it is given against the two versions
 * whose text is bundled here. For any other version it shows only a warning and a back button, so
 * no unbundled terms text is displayed. For a supported version it lays out a scrolling list: a
 * header, a notice box, a tappable contents list, one block per entry of GlobalTermsSections, and
 * a final actions item. The selected language lives in one saveable state that the top bar writes
 * and that is handed to each list item, and every language change scrolls the list back to its
 * top.
 */
package app.feature.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Version string of the current terms text. TermsHero matches on this constant and the legacy one
 * to choose the date line shown under the title.
 */
private val CURRENT_GLOBAL_TERMS_VERSION = "dev-mvp-v2"
/**
 * Older version that is still accepted. It passes the support check and gets its own date line in
 * TermsHero, but it is shown with the same single GlobalTermsSections list as the current version.
 */
private val LEGACY_GLOBAL_TERMS_VERSION = "dev-mvp-v1"
/**
 * Exactly two accepted versions. Matching is an exact, case-sensitive string comparison, so any
 * other value, including a blank one, takes the unsupported path.
 */
private val SupportedGlobalTermsVersions = setOf(LEGACY_GLOBAL_TERMS_VERSION, CURRENT_GLOBAL_TERMS_VERSION)

/**
 * Public check that GlobalTermsScreen uses to choose between the terms list and the
 * unsupported-version warning. Code elsewhere in the package can run the same test.
 */
fun isSupportedGlobalTermsVersion(version: String): Boolean =
    version in SupportedGlobalTermsVersions

/**
 * Palette shared by the composables below. The two internal colors are also visible to other files
 * in this module.
 */
private val TermsBackground = Color(0xFFF7F6F3)
private val TermsSurface = Color(0xFFFFFFFF)
private val TermsText = Color(0xFF18181B)
private val TermsTextSecondary = Color(0xFF686870)
internal val TermsTextTertiary = Color(0xFF92929A)
private val TermsDivider = Color(0xFFE6E4DF)
internal val TermsPrimary = Color(0xFF6558E8)
private val TermsPrimarySoft = Color(0xFFEEECFF)
private val TermsWarningSoft = Color(0xFFFFF4E4)
private val TermsWarningText = Color(0xFF7B5015)

/**
 * Entry screen. agreementVersion selects between the terms list and the warning. onBack is wired
 * to the system back gesture, to the top-bar arrow, to the warning's button, and to the actions
 * item at the end of the list.
 */
@Composable
fun GlobalTermsScreen(
    agreementVersion: String,
    onBack: () -> Unit
) {
    // Registered while this screen is composed, so system back invokes the same callback as the
    // on-screen back controls.
    BackHandler(onBack = onBack)
    // Not remembered, so it is recomputed on each recomposition. Because it is a plain set lookup,
    // a new agreementVersion from the caller switches branches on the next recomposition without
    // any extra state.
    val isSupportedVersion = isSupportedGlobalTermsVersion(agreementVersion)
    // rememberSaveable keeps the chosen language across configuration changes such as rotation.
    // The lambda runs only when no saved value exists, so the device locale picks the starting
    // language once. Any language code beginning with zh, for example a Taiwan locale whose
    // language is zh, yields ZH; every other language yields EN.
    val languageState = rememberSaveable {
        mutableStateOf(
            if (Locale.getDefault().language.startsWith("zh", ignoreCase = true)) {
                TermsLanguage.ZH
            } else {
                TermsLanguage.EN
            }
        )
    }
    // Delegated property over languageState. Writing language here updates the same State object
    // the list items receive, so the toggle and the items stay in step.
    var language: TermsLanguage by languageState
    // Shared by the LazyColumn, the scroll-reset effect and the contents item.
    // rememberLazyListState also saves the scroll position across configuration changes.
    val listState = rememberLazyListState()
    // Scope bound to this composition; coroutines launched in it are cancelled when the screen
    // leaves composition. It is passed to the contents item together with listState.
    val scope = rememberCoroutineScope()

    // Keyed on language, so it runs once on first composition and again on each language change,
    // jumping back to item 0. Tapping the language that is already selected writes the same value,
    // which leaves the key unchanged, so no jump happens.
    LaunchedEffect(language) { listState.scrollToItem(0) }

    // The background is applied before safeDrawingPadding, so the color fills behind the system
    // bars and cutouts. Only the top bar and the list are inset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TermsBackground)
            .safeDrawingPadding()
    ) {
        // The top bar is shown in both branches, so the language toggle also switches the warning
        // text.
        TermsTopBar(language = language, onLanguageChange = { language = it }, onBack = onBack)

        HorizontalDivider(color = TermsDivider)

        // For an unknown version no terms text is rendered at all, only the warning and a way
        // back.
        if (!isSupportedVersion) {
            UnsupportedTermsVersion(
                version = agreementVersion,
                language = language,
                onBack = onBack
            )
        } else {
            // Item order fixes the positions: header at 0, notice at 1, contents at 2, sections
            // from 3, actions last. With the 15 sections below that makes 19 items, with sections
            // at positions 3 to 17 and actions at 18. Section index i therefore sits at list
            // position i + 3.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 34.dp)
            ) {
                // Each *Item call returns a value that is then invoked with the LazyItemScope
                // (this). The State holder languageState is passed, not its current value.
                item { TermsHeroItem(agreementVersion, languageState)(this) }
                item { TermsNoticeItem(languageState)(this) }
                // Receives the same scope and listState that drive this LazyColumn, so any scroll
                // it launches through them moves this list.
                item { TermsTableOfContentsItem(scope, listState, languageState)(this) }
                // Count, key and content type all come from GlobalTermsSections. The key lambda
                // maps each position to itself, and the content lambda passes the position on as
                // the section index.
                items(
                    GlobalTermsSections.size,
                    TermsSectionKey({ index, _ -> index }, GlobalTermsSections),
                    TermsSectionContentType(GlobalTermsSections),
                ) { index -> TermsSectionItem(GlobalTermsSections, languageState)(this, index) }
                // Last list item; it receives onBack and the language state.
                item { TermsActionsItem(onBack, languageState)(this) }
            }
        }
    }
}

/**
 * Warning for a version outside the supported set. Its text follows the language passed in. Its
 * button calls onBack, which is the only exit besides system back and the top-bar arrow.
 */
@Composable
private fun UnsupportedTermsVersion(
    version: String,
    language: TermsLanguage,
    onBack: () -> Unit
) {
    // Arrangement.Center vertically centers the card and the button in the space below the top bar
    // and divider.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = TermsWarningSoft
        ) {
            Column(modifier = Modifier.padding(18.dp)) {
                Text(
                    text = if (language == TermsLanguage.ZH) "协议版本已更新" else "Terms version updated",
                    color = TermsWarningText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // ifBlank substitutes a placeholder word when the version is empty or whitespace,
                // so the quotes never appear with nothing between them. A non-blank version is
                // shown exactly as given.
                Text(
                    text = if (language == TermsLanguage.ZH) {
                        "服务端要求的协议版本“${version.ifBlank { "读取中" }}”尚未包含在当前 App 正文中。为避免展示旧协议后继续接受，请返回并刷新或更新 App。"
                    } else {
                        "The server requires Terms version “${version.ifBlank { "loading" }}”, which is not included in this app build. To avoid showing outdated Terms and accepting them, return and refresh or update the app."
                    },
                    modifier = Modifier.padding(top = 10.dp),
                    color = TermsWarningText,
                    fontSize = 13.sp,
                    lineHeight = 21.sp
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        // Full-width 50 dp button. It only calls onBack; the warning has no retry or refresh
        // action of its own.
        Button(
            onClick = onBack,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = TermsPrimary)
        ) { Text(if (language == TermsLanguage.ZH) "返回登录页" else "Back to Login") }
    }
}

/**
 * Fixed-height bar with a back target on the left, a title filling the middle and a two-button
 * language toggle on the right. It holds no language state: it reports taps through
 * onLanguageChange and re-renders from the language passed in.
 */
@Composable
private fun TermsTopBar(
    language: TermsLanguage,
    onLanguageChange: (TermsLanguage) -> Unit,
    onBack: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 48 dp box gives the single-character arrow a full touch target; tapping it calls
        // onBack.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center
        ) {
            Text("‹", color = TermsText, fontSize = 30.sp, lineHeight = 30.sp)
        }
        // weight(1f) makes the title take all the width between the back box and the toggle, and
        // TextAlign.Center centers it within that span. Because the back box is 48 dp while the
        // toggle is two 48 dp buttons plus 3 dp padding on each side, the title sits slightly left
        // of the screen's center.
        Text(
            text = if (language == TermsLanguage.ZH) "用户协议" else "Terms",
            modifier = Modifier.weight(1f),
            color = TermsText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        // Rounded tray behind both language buttons. The selected button draws a surface-colored
        // fill on top of it, while the other stays transparent so the tray shows through.
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = Color(0xFFEDEAE6)
        ) {
            Row(modifier = Modifier.padding(3.dp)) {
                // Tapping the language that is already selected writes the same value, which
                // leaves the state and the scroll-reset key unchanged.
                LanguageButton(
                    text = "中文",
                    selected = language == TermsLanguage.ZH,
                    onClick = { onLanguageChange(TermsLanguage.ZH) }
                )
                LanguageButton(
                    text = "EN",
                    selected = language == TermsLanguage.EN,
                    onClick = { onLanguageChange(TermsLanguage.EN) }
                )
            }
        }
    }
}

/**
 * One segment of the toggle. Selection changes only the fill, text color and weight; the size
 * stays 48 × 48 dp in both states, so the toggle never shifts.
 */
@Composable
private fun LanguageButton(text: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .width(48.dp)
            .height(48.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = if (selected) TermsSurface else Color.Transparent
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = text,
                color = if (selected) TermsPrimary else TermsTextSecondary,
                fontSize = 11.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}

/**
 * Header with a fixed label, a localized title and a version/date line. It is internal and accepts
 * any version string.
 */
@Composable
internal fun TermsHero(language: TermsLanguage, version: String) {
    Column {
        Text(
            text = "VEYA · GLOBAL TERMS",
            color = TermsPrimary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp
        )
        Text(
            text = if (language == TermsLanguage.ZH) "微遇全球用户协议" else "Veya Global Terms of Service",
            modifier = Modifier.padding(top = 8.dp),
            color = TermsText,
            fontSize = 27.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 34.sp
        )
        // Date text per bundled version and language. The else branch repeats the legacy text, so
        // a version outside the set still gets a date line rather than none.
        val date = when (version) {
            LEGACY_GLOBAL_TERMS_VERSION -> if (language == TermsLanguage.ZH) "2026-08-18" else "August 18, 2026"
            CURRENT_GLOBAL_TERMS_VERSION -> if (language == TermsLanguage.ZH) "2026-09-28" else "September 28, 2026"
            else -> if (language == TermsLanguage.ZH) "2026-08-18" else "August 18, 2026"
        }
        // Two lines joined by a newline. The raw version string is shown unchanged after the
        // label.
        Text(
            text = if (language == TermsLanguage.ZH) {
                "协议版本：$version\n更新 / 生效日期：$date"
            } else {
                "Version: $version\nUpdated / Effective: $date"
            },
            modifier = Modifier.padding(top = 8.dp),
            color = TermsTextTertiary,
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
    }
}

/**
 * Highlighted box with four short bullets in each language, drawn from the age, payment, conduct
 * and consumer-rights sections below.
 */
@Composable
internal fun TermsNotice(language: TermsLanguage) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 20.dp, bottom = 20.dp),
        shape = RoundedCornerShape(16.dp),
        color = TermsPrimarySoft
    ) {
        Column(modifier = Modifier.padding(15.dp)) {
            Text(
                text = if (language == TermsLanguage.ZH) "请特别关注" else "Please pay particular attention",
                color = Color(0xFF4338B5),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // Both lists hold four bullets in the same order. The bullet character is part of each
            // string, so the loop below adds no marker of its own.
            val items = if (language == TermsLanguage.ZH) {
                listOf(
                    "• 仅限年满18周岁用户。",
                    "• 语音/视频为付费服务；聊天币不是现金或投资。",
                    "• 违法、诈骗、骚扰等行为可触发内容或账号处置。",
                    "• 当地强制性消费者权利不会因本协议被排除。"
                )
            } else {
                listOf(
                    "• Veya is for users aged 18 or older only.",
                    "• Voice/video calls are paid services; Veya Coins are not cash or an investment.",
                    "• Illegal, fraudulent, or abusive conduct may result in content or account action.",
                    "• Mandatory local consumer rights are not waived by these Terms."
                )
            }
            // Each bullet gets 5 dp of top padding, so the first bullet is also spaced from the
            // heading.
            items.forEach { item ->
                Text(
                    text = item,
                    modifier = Modifier.padding(top = 5.dp),
                    color = Color(0xFF55506F),
                    fontSize = 12.sp,
                    lineHeight = 19.sp
                )
            }
        }
    }
}

/**
 * Contents card built from GlobalTermsSections. onSectionClick receives the zero-based index into
 * that list, not a LazyColumn position; for example, section 0 is item 3 of the screen's list.
 */
@Composable
internal fun TermsTableOfContents(language: TermsLanguage, onSectionClick: (Int) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
        shape = RoundedCornerShape(16.dp),
        color = TermsSurface
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
            Text(
                text = if (language == TermsLanguage.ZH) "目录 · 点击跳转" else "Contents · Tap to jump",
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
                color = TermsTextTertiary,
                fontSize = 11.sp
            )
            // A divider precedes every row, including the first, where it separates the rows from
            // the heading.
            GlobalTermsSections.forEachIndexed { index, section ->
                HorizontalDivider(color = Color(0xFFF0EEEB))
                // heightIn(min = 48.dp) keeps each row a full touch target even when its title
                // fits on one line. A title that wraps grows the row instead of being clipped.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clickable { onSectionClick(index) }
                        .padding(horizontal = 4.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Two-digit number: index 0 shows 01 and index 14 shows 15. From index 99 on
                    // the number has three digits, because padStart only adds padding and never
                    // truncates.
                    Text(
                        text = (index + 1).toString().padStart(2, '0'),
                        modifier = Modifier.padding(end = 10.dp),
                        color = TermsTextTertiary,
                        fontSize = 9.sp
                    )
                    Text(
                        text = if (language == TermsLanguage.ZH) section.zhTitle else section.enTitle,
                        color = TermsText,
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    )
                }
            }
        }
    }
}

/**
 * One section block: number and localized title, then the body, then a divider. The caller
 * supplies the index. The title shows index + 1 without padding, so index 0 reads "1." here while
 * the contents list shows 01.
 */
@Composable
internal fun TermsSectionBlock(index: Int, section: TermsSection, language: TermsLanguage) {
    Column(modifier = Modifier.padding(bottom = 22.dp)) {
        Text(
            text = "${index + 1}. ${if (language == TermsLanguage.ZH) section.zhTitle else section.enTitle}",
            color = TermsText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 24.sp
        )
        // The body is a single string per language. The texts contain no newlines, so line breaks
        // come only from wrapping.
        Text(
            text = if (language == TermsLanguage.ZH) section.zhBody else section.enBody,
            modifier = Modifier.padding(top = 10.dp),
            color = Color(0xFF49484F),
            fontSize = 14.sp,
            lineHeight = 23.sp
        )
        HorizontalDivider(modifier = Modifier.padding(top = 22.dp), color = TermsDivider)
    }
}

/**
 * Single source for the section texts. Its order sets the numbering in the contents list and in
 * each block, and the list positions from 3 onward in GlobalTermsScreen. Each entry pairs the
 * Chinese and English title and body, so the same section stays at the same index after a language
 * switch. This one list is shown for both supported versions.
 */
private val GlobalTermsSections = listOf(
    TermsSection(
        zhTitle = "协议范围与确认",
        enTitle = "Scope and Acceptance",
        zhBody = "欢迎使用“微遇（Veya）”。本协议适用于您下载、安装、注册、登录和使用微遇服务。请完整阅读本协议，尤其是年龄限制、付费、账号处置、责任边界和争议解决等重要条款。您在登录页主动勾选同意并完成注册或登录，即表示您同意本协议。不同意时，请勿勾选并继续使用需要本协议授权的服务。",
        enBody = "Welcome to Veya (微遇). These Terms govern your download, installation, registration, login, and use of Veya. Please read them carefully, especially the provisions concerning age eligibility, payments, account actions, limitations of liability, and dispute resolution. By affirmatively checking the acceptance box and completing registration or login, you agree to these Terms. If you do not agree, do not check the box or continue to use services that require acceptance."
    ),
    TermsSection(
        zhTitle = "服务内容",
        enTitle = "The Service",
        zhBody = "微遇是一款面向成年用户的一对一陌生人社交产品。当前核心服务包括手机号验证码登录、角色选择、随机或指定匹配、匹配后免费纯文字聊天、付费语音/视频通话、聊天币充值与账单、安全举报/拉黑、客服与账号注销。平台提供连接与通信工具，不承诺任何一次匹配一定成功，也不保证其他用户持续在线、接受匹配或接受通话。",
        enBody = "Veya is a one-to-one social discovery and communication service for adults. Its current core features include phone-number verification, role selection, random or designated matching, free text chat after a match, paid voice/video calls, in-app coin top-ups and transaction records, reporting/blocking, support, and account deletion. Veya provides tools for connection and communication; it does not guarantee that any match will succeed or that another user will remain online, accept a match, or accept a call."
    ),
    TermsSection(
        zhTitle = "年龄、注册与账号安全",
        enTitle = "Age, Registration and Account Security",
        zhBody = "微遇仅向年满18周岁的用户提供服务。您注册或继续使用即确认本人已满18周岁。平台可根据用户所在地法律、应用商店规则、安全风险或具体服务，采用合理的年龄保障、年龄验证或真实身份信息认证措施；这不意味着平台在所有地区固定要求身份证、人脸或某一种认证技术。若发现或合理怀疑用户未满18周岁，平台可依法依约限制或终止相关服务，并在适用情况下提供申诉或客服渠道。您应妥善保管验证码和登录凭证，不得买卖、出租、出借或冒用账号。",
        enBody = "Veya is available only to users aged 18 or older. By registering or continuing to use the service, you confirm that you are at least 18. Depending on applicable law, app-store requirements, safety risk, or the type of service, Veya may use reasonable age-assurance, age-verification, or identity-information verification measures. This does not mean that Veya universally requires a government ID, facial verification, or any single verification technology. If Veya discovers or reasonably suspects that a user is under 18, it may restrict or terminate relevant services as permitted or required by law and provide an appeal or support channel where applicable. You must protect your verification codes and login credentials and may not sell, rent, lend, or impersonate another account."
    ),
    TermsSection(
        zhTitle = "角色与匹配",
        enTitle = "Roles and Matching",
        zhBody = "当前产品设男性与女性两类角色，并具有不同功能权限。男性用户可发起随机匹配或指定当前可接通的女性用户；女性用户可接受或拒绝邀请。角色确认后原则上不能由用户随意切换，除非平台另行提供合规的变更机制。候选、在线/可接通状态、超时、并发限制和最终匹配结果由服务端状态决定。微遇不承诺婚恋、线下见面、交易或其他结果。",
        enBody = "The current service has male and female roles with different feature permissions. Male users may initiate random matching or request a match with a currently available female user; female users may accept or reject invitations. Once confirmed, a role generally cannot be switched at will unless Veya later provides a compliant change mechanism. Candidate selection, availability, timeouts, concurrency limits, and final match status are determined by server-side state. Veya does not promise a romantic relationship, an offline meeting, a transaction, or any other outcome."
    ),
    TermsSection(
        zhTitle = "文字、语音与视频",
        enTitle = "Text, Voice and Video Communications",
        zhBody = "匹配成功后，双方可在产品允许范围内发送免费纯文字消息。男性用户可发起付费语音或视频通话，女性用户可接受或拒绝。付费通话仅在服务端确认双方实际接通后进入计费；未接通不得按正常已接通通话计费。最终接通状态、有效时长、扣除聊天币和余额以服务端记录、通信服务回调及账本为准。当前默认不保存完整音视频通话原始内容；如未来启用录音、截图、抽检或其他内容处理，将按适用法律另行告知并在必要时取得授权。",
        enBody = "After a successful match, both users may send free text-only messages within the features Veya supports. Male users may initiate paid voice or video calls, and female users may accept or reject them. Paid-call charging begins only after the server confirms that both users are actually connected; an unconnected call must not be treated as a normally connected paid call. Final connection status, billable duration, coin deductions, and balance are determined by authoritative server records, communications-provider events, and ledger records. Veya does not currently retain full raw voice/video call content by default. If recording, screenshots, sampling, or other content processing is introduced later, Veya will provide any notice and obtain any authorization required by applicable law."
    ),
    TermsSection(
        zhTitle = "聊天币、充值与计费",
        enTitle = "Coins, Top-Ups and Billing",
        zhBody = "聊天币是平台内用于支付特定数字服务的预付记账单位，不是法定货币，不具有投资属性，不可转赠、交易或兑换现金。充值和通话前，页面会展示当次交易适用的金额、到账币数、价格或计费单位等关键信息；实际交易以创建订单或确认报价时展示的有效价格版本为准。到账以支付渠道的有效服务端回调和平台账本为依据。发生未到账、异常扣费或重复扣费时，用户可通过客服/账单申诉申请核查。平台不会以“充值后一律不退”等方式排除用户依法享有的退款或其他消费者权利。",
        enBody = "Veya Coins are prepaid accounting units used only for specified digital services within Veya. They are not legal tender, are not an investment, and may not be transferred, traded, or redeemed for cash. Before a top-up or paid call, Veya will display key transaction information such as the applicable fiat amount, coins to be credited, price, or billing unit. The valid price version shown when the order or call quote is created controls that transaction. Credit is based on a valid server-side payment confirmation and Veya's ledger. If a top-up is missing or a charge appears incorrect or duplicated, you may request review through support or billing dispute tools. Nothing in these Terms is intended to exclude non-waivable refund or consumer rights available under applicable law."
    ),
    TermsSection(
        zhTitle = "用户行为规范",
        enTitle = "User Conduct",
        zhBody = "用户不得利用微遇从事违法、诈骗、招嫖、赌博、毒品、暴力威胁、骚扰、跟踪、冒充、账号买卖、诱导转账/投资/借贷、侵害隐私或知识产权、传播未经授权的个人信息、攻击平台或其他违法及严重危害社区安全的行为。用户在涉及线下见面、转账、投资、借贷或其他高风险事项时应保持审慎。",
        enBody = "You must not use Veya for unlawful conduct, fraud, sexual solicitation, gambling, illegal drugs, violent threats, harassment, stalking, impersonation, account trading, deceptive requests for money/investment/loans, privacy or intellectual-property violations, unauthorized disclosure of personal information, attacks on the service, or other conduct that is unlawful or seriously endangers the community. Exercise particular caution with offline meetings, transfers of money, investments, loans, or other high-risk interactions."
    ),
    TermsSection(
        zhTitle = "内容治理、举报与账号处置",
        enTitle = "Moderation, Reporting and Account Actions",
        zhBody = "为维护安全和秩序，平台可依据法律、本协议和已公示社区规则，对用户资料、文字消息及相关安全事件进行必要审核、风险识别和处置。根据风险程度，可采取提醒、内容拦截、限制消息/匹配、结束通话、暂停功能、冻结或终止账号等措施。平台将尽量以清晰、可理解和相称的方式执行限制；在法律允许且不妨碍安全调查的情况下，对重大不利措施说明主要理由并提供可用的举报、投诉、客服或申诉渠道。拉黑可按产品规则立即阻断后续联系。",
        enBody = "To protect safety and integrity, Veya may review and assess profiles, text messages, and relevant safety events and take action under applicable law, these Terms, and published community rules. Depending on risk, measures may include warnings, content blocking, messaging or matching restrictions, ending a call, feature suspension, account suspension, or termination. Veya aims to apply restrictions clearly, proportionately, and consistently. Where legally permitted and compatible with safety investigations, Veya will provide the main reason for materially adverse actions and make available appropriate reporting, complaint, support, or appeal channels. Blocking may immediately prevent further contact as provided by the product rules."
    ),
    TermsSection(
        zhTitle = "用户内容与知识产权",
        enTitle = "User Content and Intellectual Property",
        zhBody = "微遇的软件、界面、商标、图形、程序及平台原创内容的相关权利归平台或合法权利人所有。用户继续拥有其依法享有权利的昵称、头像、简介、文字等内容。为提供展示、传输、存储、安全审核、投诉处理等服务，用户授予平台在服务所必要的范围和期限内处理相关内容的许可；该许可不转移用户内容所有权，也不当然扩大为与服务无关的商业利用。",
        enBody = "Rights in Veya's software, interface, trademarks, graphics, code, and platform-created content belong to Veya or the relevant rights holder. You retain rights you lawfully hold in your nickname, avatar, bio, text, and other user content. To operate the service, you grant Veya a license to process such content to the extent and for the period reasonably necessary for display, transmission, storage, safety review, complaint handling, and related service operations. This license does not transfer ownership of your content to Veya and does not automatically authorize unrelated commercial use."
    ),
    TermsSection(
        zhTitle = "个人信息与第三方服务",
        enTitle = "Privacy and Third-Party Services",
        zhBody = "个人信息的收集、使用、存储、共享、跨境传输、删除以及用户权利在独立《全球隐私政策 / Global Privacy Policy》中说明，本协议不替代隐私政策。为实现短信、即时通讯、音视频、支付等能力，平台可能使用第三方服务；具体供应商、目的、信息类型、法律依据和跨境安排以隐私政策、第三方SDK/服务清单及相关页面实际公示为准。",
        enBody = "The collection, use, storage, sharing, international transfer, deletion of personal data, and your privacy rights are described in the separate Global Privacy Policy. These Terms do not replace that policy. Veya may use third-party providers for SMS, messaging, voice/video, payments, and related infrastructure. Actual providers, purposes, data categories, legal bases, and cross-border arrangements will be disclosed in the Global Privacy Policy, third-party SDK/service list, and relevant product notices."
    ),
    TermsSection(
        zhTitle = "服务变更、故障与协议更新",
        enTitle = "Service Changes, Outages and Updates to These Terms",
        zhBody = "平台可因产品运营、安全、技术或法律要求维护和调整服务，并会对合理可控的故障采取恢复措施。本协议不免除平台因故意、重大过失或依法不得免除的责任。收费服务因平台原因未按约提供时，将依据事实、适用规则和当地强制性法律提供适当的退款、补偿或其他救济。若本协议发生与用户有重大利害关系的实质性修改，平台将依法以显著方式通知，并在需要时重新取得确认。",
        enBody = "Veya may maintain or change the service for operational, safety, technical, or legal reasons and will take reasonable recovery measures for failures within its control. These Terms do not exclude liability for intentional misconduct, gross negligence, or any liability that cannot lawfully be excluded. If a paid service is not provided as agreed due to Veya's fault, appropriate refund, compensation, or other remedies will be handled according to the facts, applicable rules, and mandatory local law. If these Terms materially change in a way that significantly affects you, Veya will provide legally required prominent notice and obtain renewed acceptance where required."
    ),
    TermsSection(
        zhTitle = "账号注销与记录保留",
        enTitle = "Account Deletion and Record Retention",
        zhBody = "用户可通过产品入口申请注销。注销机制可设置防误操作的冷静期，具体期限以页面实际展示为准。注销执行后，平台停止以已注销账号继续提供服务，并按隐私政策及适用法律处理个人信息。对依法或为解决支付、账单、安全、举报和争议所必要的记录，平台可在合法必要期限内隔离、限权保存。",
        enBody = "You may request account deletion through Veya. The deletion process may include a cooling-off period to prevent accidental deletion; the current duration will be shown in the product. Once deletion is executed, Veya will stop providing services through the deleted account and process personal data in accordance with the Global Privacy Policy and applicable law. Records that must lawfully be retained or are necessary for payment, billing, safety, reports, or dispute resolution may be retained in a segregated and access-restricted manner for the lawful and necessary period."
    ),
    TermsSection(
        zhTitle = "责任边界",
        enTitle = "Responsibility and Liability",
        zhBody = "平台会依法依约提供服务并履行安全和消费者保护义务，但不保证用户一定匹配到特定对象，也不对其他用户自主作出的承诺、线下行为、私下转账或平台服务范围之外的交易结果作保证。任何条款都不排除平台依法不得免除的责任，也不限制用户依法享有的投诉、举报、调解、诉讼或其他不可放弃的消费者权利。",
        enBody = "Veya will provide the service and perform its safety and consumer-protection obligations as required by law and these Terms. Veya does not guarantee that you will match with any particular person and does not guarantee promises made independently by other users, offline conduct, private transfers of funds, or transactions outside the scope of the service. Nothing in these Terms excludes liability that cannot lawfully be excluded or limits non-waivable rights to complain, report, seek mediation, bring court proceedings, or exercise other mandatory consumer remedies."
    ),
    TermsSection(
        zhTitle = "地区条款与适用法律",
        enTitle = "Regional Terms and Applicable Law",
        zhBody = "本协议以全球统一主条款为基础，并根据用户所在地适用当地强制性法律。中国大陆用户适用中国大陆不可通过合同排除的法律规则；欧洲经济区用户不会因本协议选择其他法律而丧失其惯常居所地不可放弃的消费者保护；英国用户保留英国强制性消费者权利及适用的在线安全救济；美国及其他地区用户保留当地不可通过合同放弃的消费者、电子合同和争议解决权利。除当地法律另有强制规定外，争议应优先通过客服善意协商；协商不成，可向依法有管辖权的法院或其他法定机构寻求救济。",
        enBody = "These Terms are global core terms supplemented by mandatory rules applicable where you live. Users in Mainland China retain all rights that cannot be waived under Mainland Chinese law. Users in the European Economic Area are not deprived, by any choice-of-law clause, of non-waivable consumer protections of their country of habitual residence. UK users retain mandatory UK consumer rights and any applicable online-safety remedies. Users in the United States and other regions retain non-waivable local consumer, electronic-contract, and dispute-resolution rights. Unless mandatory local law provides otherwise, disputes should first be raised through support in good faith; unresolved disputes may be brought before a court or other body with lawful jurisdiction."
    ),
    TermsSection(
        zhTitle = "语言、联系我们与其他",
        enTitle = "Language, Contact and Miscellaneous",
        zhBody = "中文和英文是同一协议的两个正式版本，目标是语义等价。中国大陆用户原则上以中文版本优先解释；其他地区用户原则上以英文版本优先解释；但任何语言优先规则均不得削弱当地不可通过合同放弃的强制性权利。如需联系我们，请发送邮件至：contact@mail.example。",
        enBody = "The Chinese and English texts are official language versions of the same Terms and are intended to be substantively equivalent. For users in Mainland China, the Chinese text will generally control interpretation; for users elsewhere, the English text will generally control. Any language-priority rule remains subject to non-waivable mandatory local law. To contact us, email: contact@mail.example."
    )
)
