/*
 * Renders the global privacy policy screen in Jetpack Compose. It shows either a scrolling policy
 * or a warning panel, depending on whether the requested version string is in the supported set.
 * GlobalPrivacyScreen owns the shared state: a saveable language choice, one LazyListState and a
 * coroutine scope. It hands these to the top bar and the list item builders, so a language toggle
 * redraws every item and scrolls back to the top. globalPrivacySectionsForVersion supplies the
 * sections and appends one extra section only for the current version. Each section carries
 * parallel zh and en titles and bodies, and each composable picks one pair from the language value
 * it receives.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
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

// Versions of the global privacy notice; acceptance of any supported version is treated as valid.
private const val CURRENT_GLOBAL_PRIVACY_VERSION = "dev-mvp-v2"

/**
 * Still a member of the supported set, so a user asked about this version sees the full policy,
 * built from the base sections without the promotion section.
 */
private const val LEGACY_GLOBAL_PRIVACY_VERSION = "dev-mvp-v1"

/**
 * Membership is an exact, case-sensitive string match. A version string with a different case or
 * extra whitespace counts as unsupported and routes to the warning panel.
 */
private val SupportedGlobalPrivacyVersions = setOf(
    LEGACY_GLOBAL_PRIVACY_VERSION,
    CURRENT_GLOBAL_PRIVACY_VERSION
)

/**
 * Color(Long) reads the literal as 0xAARRGGBB. Here that is alpha 0xFF (fully opaque), red 0xF7 =
 * 247, green 0xF6 = 246 and blue 0xF3 = 243. Every color below also uses alpha 0xFF, so none is
 * translucent and layering them never blends.
 */
private val PrivacyBackground = Color(0xFFF7F6F3)

/**
 * Fill for the mini cards, the table of contents card and the selected language button, which all
 * sit on PrivacyBackground.
 */
private val PrivacySurface = Color(0xFFFFFFFF)

/**
 * Main text colour, used for headings, the back glyph, the top bar title and table of contents
 * titles.
 */
private val PrivacyText = Color(0xFF18181B)

/**
 * Used for mini card bodies and for the label of the unselected language button.
 */
private val PrivacyTextSecondary = Color(0xFF686870)

/**
 * Internal rather than private, so code elsewhere in the module can read it. Here it colours the
 * version lines, the table of contents header and its two-digit numbers.
 */
internal val PrivacyTextTertiary = Color(0xFF92929A)

/**
 * Used for the divider under the top bar and the divider closing each section block.
 */
private val PrivacyDivider = Color(0xFFE6E4DF)

/**
 * Red 0x65 = 101, green 0x58 = 88, blue 0xE8 = 232, a hue of about 246°. Internal rather than
 * private so other screens in this module can share the primary colour.
 */
internal val PrivacyPrimary = Color(0xFF6558E8)

/**
 * Background of the summary card.
 */
private val PrivacyPrimarySoft = Color(0xFFEEECFF)

/**
 * Background of the unsupported-version panel. PrivacyWarningText is drawn on it for both the
 * heading and the body.
 */
private val PrivacyWarningSoft = Color(0xFFFFF4E4)

/**
 * Text colour for both the heading and the body of the unsupported-version panel.
 */
private val PrivacyWarningText = Color(0xFF7B5015)

// Sections of the privacy notice: Chinese title, English title, Chinese body, English body.
private val GlobalPrivacySections = listOf(
    // 1
    PrivacySection(
        "本政策范围与联系方式",
        "Scope and Contact",
        """本政策说明微遇（Veya）如何处理与你有关的个人信息，包括我们处理的信息类型、处理目的、设备权限、第三方服务、保存期限以及你可以行使的隐私权利。

如对本政策或个人信息处理有任何问题、意见或权利请求，请发送邮件至：privacy@veya.example。""",
        """This Policy explains how Veya processes personal data about you, including the categories of data we process, purposes, device permissions, third-party services, retention, and privacy rights available to you.

For questions, feedback, or privacy-rights requests relating to this Policy or Veya's processing of personal data, email: privacy@veya.example."""
    ),
    // 2
    PrivacySection(
        "我们处理哪些信息", "Data we process",
        """账号与认证：手机号/国家或地区码、验证码请求与校验状态、userId、deviceId、App 版本、会话令牌、登录时间，以及用户协议/隐私政策版本与接受时间。

资料与社交：角色、昵称、出生年、城市代码、简介、头像引用、资料审核状态、在线/可接通状态、匹配请求与结果、会话关系。

通信：文字消息和消息元数据；文字正文当前在业务库使用 AES-GCM 加密存储且预览字段为空。语音/视频会处理会话/房间、接通、时长和事件数据；当你使用通话功能时，相机、麦克风与媒体流通过 TRTC 支持实时通信。当前默认不保存完整原始音视频通话内容。

交易与钱包：充值订单、人民币或其他法币金额、聊天币数量、支付渠道/交易引用、支付状态与时间、钱包账本、通话报价、计费、退款/冲正/对账信息。

安全与客服：拉黑关系、举报人/被举报人、关联会话/通话、举报类别、描述、证据引用、处理结果、客服工单、限制/申诉和必要的管理员审计记录。

技术信息：deviceId、App 版本、requestId、网络/Wi-Fi 状态、客户端/服务端时间，以及通信服务为可靠运行可能处理的设备型号、操作系统、IP 等技术信息。

当前注册不把姓名、身份证号或人脸信息作为必收项；当前也没有证据表明微遇采集通讯录、精确位置、IMEI、IMSI、相册全库或已安装应用列表。若未来真实启用相关能力，会在处理前更新披露并依法取得必要授权。""",
        """Account and authentication: phone number/country or region code, verification request/status, userId, deviceId, app version, session tokens, login time, and the versions/timestamps of legal-document acceptance.

Profile and social: role, nickname, birth year, city code, bio, avatar reference, profile-review status, availability, matching requests/results, and conversation relationships.

Communications: text messages and metadata; message bodies are currently AES-GCM encrypted in the business database and the preview field is empty. Voice/video features process call session/room, connection, duration, and event data. When you use calls, camera, microphone, and media streams are handled through TRTC for real-time communication. Veya does not currently retain full raw voice/video call content by default.

Billing and wallet: top-up orders, fiat amount, Veya Coins, payment channel/trade reference, payment status/time, wallet ledger, call quotes, billing, refund/reversal/reconciliation information.

Safety and support: blocking relationships, reporter/reported user, related conversation/call, report category, description, evidence references, outcomes, support tickets, restrictions/appeals, and necessary administrator audit records.

Technical data: deviceId, app version, requestId, network/Wi-Fi state, client/server timestamps, and provider-side device model, operating-system, IP, or similar technical data used for communications reliability.

Veya does not currently require legal name, government ID number, or facial data for registration. The current project also does not establish collection of contacts, precise location, IMEI, IMSI, full photo library, or installed-app lists. If such features are actually introduced later, Veya will update the notice before processing and obtain any authorization required by law."""
    ),
    // 3
    PrivacySection(
        "为什么处理这些信息", "Purposes and legal bases",
        """我们处理信息用于：提供你请求的登录、匹配、聊天、语音/视频、充值、账单、安全与客服服务；维护账号安全、反欺诈、防骚扰、服务稳定与故障排查；处理充值、计费、退款、对账和争议；履行适用的财税、支付、安全、监管或执法义务；以及在法律要求时，基于你的同意处理可选权限、敏感信息或其他需同意活动。

对于 EEA/UK 用户，我们会针对具体处理活动选择适用法律依据，例如履行合同、合法利益（在完成适当权衡后）、法定义务或同意。接受或阅读隐私政策本身，不构成全部处理活动的一揽子法律依据。""",
        """We process data to provide requested login, matching, messaging, voice/video, billing, safety, and support services; secure accounts and prevent fraud/abuse; maintain reliability and troubleshoot failures; operate top-ups, billing, refunds, reconciliation, and disputes; meet applicable tax, payment, safety, regulatory, or law-enforcement obligations; and handle optional permissions, sensitive data, or other consent-based activities where law requires consent.

For EEA/UK users, the lawful basis for a specific activity may be performance of a contract, legitimate interests after an appropriate balancing assessment, legal obligation, or consent. Reading or accepting a privacy notice is not itself a universal lawful basis for every processing activity."""
    ),
    // 4
    PrivacySection(
        "设备权限", "Device permissions",
        """相机：仅用于你主动进入视频通话等需要画面的功能。
麦克风：仅用于你主动进入语音/视频通话等需要声音的功能。
蓝牙/音频设置：用于通话中的耳机连接和音频路由。
网络/Wi-Fi 状态：用于建立网络连接、即时通信和实时音视频质量优化。

敏感权限应在你触发相关功能时按需申请。拒绝某项可选权限，只应影响依赖该权限的功能，不应剥夺与该权限无关的服务。隐私同意前不应提前申请这些敏感权限。""",
        """Camera: used when you actively enter a video-call or other feature that requires video.
Microphone: used when you actively enter a voice/video feature that requires audio.
Bluetooth/audio settings: used for headsets and call-audio routing.
Network/Wi-Fi state: used for connectivity, instant messaging, and real-time media quality.

Sensitive permissions should be requested just in time when the relevant feature is used. Refusing an optional permission should affect only features that need it, not unrelated services. These sensitive permissions should not be requested before the relevant privacy/permission flow."""
    ),
    // 5
    PrivacySection(
        "通信与第三方服务", "Communications and third-party providers",
        """腾讯云即时通信 IM SDK
提供方：腾讯云计算（北京）有限责任公司。
用途：一对一即时通信。实际处理的信息范围以当前接入 SDK 版本、微遇的真实调用方式以及腾讯适用的隐私/合规文档为准。

实时音视频 TRTC SDK
提供方：深圳市腾讯计算机系统有限公司。
用途：实时语音/视频。典型涉及网络/Wi-Fi 状态、设备/操作系统/IP 等技术信息，以及在你使用通话功能时的相机和录音权限/媒体数据，具体以实际版本和真实调用为准。

最终生产支付服务商尚未锁定，因此当前开发版不会把微信支付、Stripe 或其他支付商虚构为已经启用的生产个人信息接收方。正式启用前必须加入第三方 SDK/服务清单并完成所需告知。""",
        """Tencent Cloud IM SDK
Provider: Tencent Cloud Computing (Beijing) Co., Ltd.
Purpose: one-to-one instant messaging. The actual information handled depends on the integrated SDK version, Veya's real use of that SDK, and the applicable Tencent privacy/compliance documentation.

Tencent TRTC SDK
Provider: Shenzhen Tencent Computer Systems Co., Ltd.
Purpose: real-time voice/video communication. Typical processing may include network/Wi-Fi state, device/OS/IP technical data, and, when you use calling features, camera/microphone permissions and media data, subject to the actual version and Veya's real use.

The final production payment provider is not yet locked. This development notice therefore does not falsely list WeChat Pay, Stripe, or another payment provider as an already-active production recipient. Before production use, the real provider must be added to the third-party SDK/service disclosure and any required notice must be completed."""
    ),
    // 6
    PrivacySection(
        "通话安全审核", "Call safety moderation",
        """腾讯 TRTC 承载实时通话；通话语音经腾讯 AI 转写后提交阿里云内容安全审核。视频通话还会周期性截取画面提交图片审核，纯语音不采集视频截图。用户举报可触发一次即时截图取证并结束被举报通话；采集失败会记录必要的结构化故障信息。高风险结果或持续审核故障可能导致通话结束，安全事件可能进入人工复核或限制账号能力。

平台默认不录制完整原始通话。临时审核截图处理后删除；审核事件保留必要的风险标签、摘要、请求标识和时间等结构化证据，不把完整转写正文或截图二进制作为长期事件字段。结构化证据按安全审计、争议处理和适用法定义务所需范围保存；查询或删除请求可使用本政策联系方式。""",
        """Tencent TRTC carries real-time calls. Tencent AI transcripts are submitted to Alibaba Cloud content-safety services. Video calls also use periodic frame moderation; voice-only calls do not sample video. A report may trigger one immediate evidence snapshot and end the reported call. Capture failures produce necessary structured diagnostics. High-risk results or sustained moderation failures may end a call, with safety events subject to review or account restrictions.

Full raw calls are not recorded by default. Temporary review snapshots are deleted after processing. Moderation events retain necessary structured evidence such as risk labels, digests, request identifiers and timestamps, rather than full transcripts or snapshot binary data as long-term event fields. Retention is limited to safety-audit, dispute and applicable legal needs; privacy requests may use the contact details in this Policy."""
    ),
    // 7
    PrivacySection(
        "共享、披露、出售与广告", "Sharing, disclosure, sale and advertising",
        """我们只在提供通信、支付、基础设施、安全支持或履行法律义务所必要的范围内向服务提供商/处理者提供信息，并通过合同、权限和安全措施限制用途。依法向司法、监管或执法机关提供信息时，我们按适用法律处理。

当前项目没有已证实的出售个人信息或跨场景行为广告业务。我们不会为了未来便利，通过宽泛条款预先取得“出售/广告共享”授权；若未来真实发生，会先依法更新披露并提供适用的退出或其他选择权。""",
        """We disclose data to processors/service providers only as necessary for communications, payments, infrastructure, security/support, or legal compliance, subject to appropriate contractual, access, and security restrictions. Disclosures to courts, regulators, or law-enforcement bodies are handled under applicable law.

The current project does not establish a business model involving sale of personal data or cross-context behavioral advertising. Veya will not pre-authorize such future practices through vague language. If such practices are actually introduced, Veya will update disclosures first and provide any legally required opt-out or other choices."""
    ),
    // 8
    PrivacySection(
        "跨境与存储", "International transfers and storage",
        """我们只会在具有适用合法机制和适当保护措施时进行国际传输。中国大陆个人信息如需向境外提供，将遵守适用的个人信息出境规则；EEA/UK 数据向第三国传输时，将使用适用的充分性决定/法规、SCC、UK IDTA/Addendum 或其他合法机制。

当前生产主存储国家/地区和真实跨境接收地区尚未锁定。正式公开发布前必须根据真实部署填写；不能以“可能全球存储”等宽泛表述代替具体透明度义务。""",
        """International transfers will occur only under an applicable lawful mechanism and appropriate safeguards. For Mainland China, any outbound transfer will follow applicable personal-information export requirements. For EEA/UK data transferred to third countries, safeguards may include an adequacy decision/regulation, SCCs, the UK IDTA/Addendum, or another lawful mechanism as applicable.

Production storage countries/regions and actual receiving regions are not yet locked. They must be disclosed based on the real deployment before public release; vague language such as “data may be stored globally” is not a substitute for required transparency."""
    ),
    // 9
    PrivacySection(
        "保存期限", "Retention",
        """我们原则上只在实现处理目的所需的最短期间保存信息，并结合适用的法定义务、安全、支付、争议和审计需要确定期限。

当前内部基线要求网络运行日志不少于 6 个月；充值、钱包、申诉与管理员操作按财税/争议处理要求保存。文字正文和举报证据的精确保存期限尚未最终锁定，因此不会在当前开发稿中伪造精确年限。

账号注销执行后停止公开展示和账号服务；依法或为支付、安全、举报、争议处理必须保留的记录可隔离、限权保存，并不再用于匹配。""",
        """Veya retains data only for the shortest period reasonably necessary for the purpose, taking into account applicable legal, security, payment, dispute, and audit requirements.

The current internal baseline requires network operations logs for at least six months. Billing, wallet, complaint, and administrator records follow applicable tax/dispute requirements. Exact retention for message bodies and report evidence is not yet finalized, so this development notice does not invent a precise period.

After account deletion is executed, public display and account service stop. Records lawfully required or necessary for payment, safety, reports, or disputes may be segregated and access-restricted and are no longer used for matching."""
    ),
    // 10
    PrivacySection(
        "你的隐私权利", "Your privacy rights",
        """根据你所在地适用法律，你可能享有知情、访问/查阅、复制、更正、删除、限制处理、反对处理、数据可携、撤回同意、注销账号以及向监管机构投诉等权利。不同权利可能受适用法律例外、他人权利和必要留存义务限制。

你可以通过 App 内可用入口行使相关权利；如需进一步协助，也可以发送邮件至：privacy@veya.example。""",
        """Depending on applicable law, you may have rights to information, access/copy, correction, deletion, restriction, objection, portability, withdrawal of consent, account deletion, and complaint to a supervisory authority. Legal exceptions, rights of others, and necessary retention obligations may apply.

You may exercise applicable rights through available in-app tools. If you need further assistance, email: privacy@veya.example."""
    ),
    // 11
    PrivacySection(
        "安全与账号注销", "Security and account deletion",
        """当前已证实的安全措施包括访问/刷新令牌、设备绑定、安全本地令牌存储、文字消息 AES-GCM 加密、服务端鉴权、幂等与审计，以及服务端权威账本/状态。任何网络服务都无法承诺绝对安全，我们会持续维护与风险相称的技术和组织措施。

账号注销执行后，微遇停止以该账号继续提供服务并停止公开展示；依法或为支付、安全、举报和争议处理必须保留的记录，可在必要期限内隔离、限权保存。""",
        """Current verified safeguards include access/refresh tokens, device binding, secure local token storage, AES-GCM encryption for text-message bodies, server-side authorization, idempotency and audit controls, and authoritative server ledgers/state. No online service can promise absolute security; Veya maintains technical and organizational measures proportionate to the relevant risks.

After account deletion is executed, Veya stops providing account services and public display for that account. Records that must lawfully be retained or are necessary for payment, safety, reports, or disputes may be segregated and access-restricted for the necessary period."""
    ),
    // 12
    PrivacySection(
        "地区权利", "Regional rights",
        """中国大陆：依据适用法律提供知情、决定、限制/拒绝、查阅复制、更正、删除、撤回同意等机制；需要单独同意或个人信息出境程序时另行依法处理。

EEA：在 GDPR 适用时，提供访问、更正、删除、限制、可携、反对、撤回同意以及向数据保护机构投诉等适用权利。

UK：在英国数据保护制度适用时，提供相应数据主体权利和向 ICO 投诉的渠道。

California / US：仅当相应州隐私法实际适用于微遇时，提供适用的知情/访问、删除、更正、出售或共享退出、限制敏感个人信息使用和不受歧视等权利。

当前 MVP 不把规则匹配虚构为产生法律或类似重大影响的纯自动化决策。如果未来引入适用法律所定义的此类自动化决策，会在启用前更新披露及权利机制。""",
        """Mainland China: where applicable, Veya will provide mechanisms for information, decision/limitation, access/copy, correction, deletion, withdrawal of consent, and other statutory rights. Separate consent or outbound-transfer procedures will be handled where required.

EEA: where GDPR applies, relevant rights may include access, correction, erasure, restriction, portability, objection, withdrawal of consent, and complaint to a data protection authority.

UK: where the UK data-protection regime applies, Veya will provide applicable data-subject rights and a route to complain to the ICO.

California / US: only where an applicable state privacy law actually covers Veya, relevant rights may include know/access, delete, correct, opt-out of sale/sharing, limit use of sensitive personal information, and non-discrimination.

The current MVP does not characterize its rules-based matching as solely automated decision-making producing legal or similarly significant effects. If such processing is introduced in a form covered by applicable law, Veya will update disclosures and rights mechanisms before launch."""
    ),
    // 13
    PrivacySection(
        "变更与联系我们", "Changes and contact",
        """如果数据用途、敏感信息、重要接收方、跨境方式或你的权利发生重大变化，我们会在开始新的处理前按适用法律更新政策、进行显著通知，并在需要时重新取得同意。

隐私联系邮箱：privacy@veya.example。""",
        """Before materially new purposes, sensitive data, important recipients, international-transfer arrangements, or privacy-rights changes take effect, Veya will update this Policy, provide appropriate notice, and obtain renewed consent where required by applicable law.

Privacy contact email: privacy@veya.example."""
    )
)

/**
 * Shown only for CURRENT_GLOBAL_PRIVACY_VERSION, so editing this text changes what that version
 * displays. Keep the Chinese and English fields saying the same thing.
 */
private val PromotionAttributionPrivacySection = PrivacySection(
    zhTitle = "推广归因与效果统计",
    enTitle = "Promotion attribution and measurement",
    zhBody = "当你通过合作推广活动进入微遇时，我们会处理与推广归因有关的最小必要信息，包括合作方/活动公开码、第一方随机访客标识、推广触达时间与来源、短期交接令牌，以及在符合归因规则时形成的账号与活动归因关系。服务器对访客标识和短期交接令牌保存摘要而非原始值；不会为推广归因采集 IMEI、OAID 等设备指纹，也不进行概率式跨浏览器匹配。\n\n处理目的包括：把推广落地页触达与后续注册建立确定性关联；衡量活动效果；防止重复、重放和滥用；支持运营核对、争议处理和管理员审计/纠错。合作方或活动公开码本身不是短信验证码，也不应被客户端当作可信 partnerId/campaignId。\n\n浏览器第一方访客标识采用 30 天基础保持期；如活动配置的归因窗口更长，可延长至该归因窗口。短期交接令牌设计为短时有效。其他推广触达、最终归因及必要审计记录的保存期限，根据活动归因窗口、安全/防重放需要、争议与审计所需期间以及适用法定义务确定；达到处理目的后按适用要求删除、匿名化或停止不再必要的处理。\n\n你可以通过本政策所列联系方式提出查阅、更正、删除或其他适用权利请求。若未来推广处理目的、方式、信息种类或重要接收方发生实质变化，我们会在适用法律要求的范围内更新告知并在需要时重新取得同意。",
    enBody = "When you enter Veya through a partner promotion, Veya processes the minimum data needed for deterministic attribution, including the partner/campaign public code, a first-party random visitor identifier, promotion-touch time and source, a short-lived handoff token, and—when attribution rules are satisfied—the resulting account-to-campaign attribution. The server stores digests rather than raw values for the visitor identifier and short-lived handoff token. Veya does not use IMEI, OAID, or similar device fingerprints for promotion attribution and does not perform probabilistic cross-browser matching.\n\nPurposes include deterministically linking a promotion landing-page touch to later registration, measuring campaign performance, preventing duplicate/replayed/abusive attribution, and supporting operational reconciliation, disputes, administrator audit, and correction. A public partner/campaign code is not an SMS verification code and is not treated by the client as a trusted partnerId/campaignId.\n\nThe browser-side first-party visitor identifier has a 30-day baseline retention period and may extend to a longer configured campaign attribution window. The handoff token is designed to be short-lived. Retention for other promotion-touch, final-attribution, and necessary audit records is determined by the active attribution window, security/replay-prevention needs, necessary dispute/audit periods, and applicable legal obligations. When processing is no longer necessary, data is deleted, anonymized, or otherwise no longer processed as required.\n\nYou may use the contact methods in this Policy to request access, correction, deletion, or other rights available to you. If promotion-processing purposes, methods, data categories, or important recipients materially change in the future, Veya will update the notice and obtain renewed consent where required by applicable law.",
)

/**
 * Public check that other callers can use before opening this screen. A blank or unknown string
 * returns false, and GlobalPrivacyScreen then shows UnsupportedPrivacyVersion instead of the list.
 */
fun isSupportedGlobalPrivacyVersion(version: String) = version in SupportedGlobalPrivacyVersions

// Only the v2 policy carries the promotion attribution section.
private fun globalPrivacySectionsForVersion(privacyVersion: String): List<PrivacySection> = if (privacyVersion == CURRENT_GLOBAL_PRIVACY_VERSION) {
    // Builds a new list on every call with the 13 base sections plus one, so the current version
    // shows 14 sections.
    GlobalPrivacySections + PromotionAttributionPrivacySection
} else {
    // Reached by the legacy version and also by any unsupported string. Such a string still gets
    // 13 sections here, but GlobalPrivacyScreen never lists them because its supportedVersion
    // check fails first.
    GlobalPrivacySections
}

/**
 * Long-form privacy policy screen backed by versioned global sections.
 */
@Composable
fun GlobalPrivacyScreen(privacyVersion: String, onBack: () -> Unit) {
    // Routes the system back gesture to the same callback as the top bar arrow and the unsupported
    // panel button, so all three exits behave alike.
    BackHandler(onBack = onBack)
    // This single flag decides the whole body. It is true only for strings in
    // SupportedGlobalPrivacyVersions, and when false the list and its item builders are not
    // composed at all.
    val supportedVersion = isSupportedGlobalPrivacyVersion(privacyVersion)
    // Computed even when the version is unsupported, where it is simply not used. The count is 14
    // for the current version and 13 for the legacy one.
    val sections = globalPrivacySectionsForVersion(privacyVersion)
    // Used only as the starting value of the saveable state below. A locale whose language code
    // starts with "zh", for example "zh" from a zh-CN or zh-TW locale, starts on
    // PrivacyLanguage.ZH, and every other locale starts on PrivacyLanguage.EN. A later locale
    // change does not override a choice already saved.
    val initialLanguage =
        if (Locale.getDefault().language.startsWith("zh")) {
            PrivacyLanguage.ZH
        } else {
            PrivacyLanguage.EN
        }
    // The State object itself is kept so it can be passed to the item builders. They read it
    // inside their own item scopes, so a toggle redraws those items without this list being
    // rebuilt. rememberSaveable keeps the choice across configuration changes.
    val languageState = rememberSaveable { mutableStateOf(initialLanguage) }
    // Delegated property over languageState. Writing to it from the top bar updates the same State
    // that the list items read.
    var language by languageState
    // Shared by the LazyColumn and the language-change effect. It is also handed to the table of
    // contents builder, so every scroll acts on one list.
    val listState = rememberLazyListState()
    // Scope tied to this composition and handed to the table of contents builder. Any coroutine
    // launched in it is cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Jump back to the top whenever the language is switched.
    LaunchedEffect(language) {
        // Also runs once on first composition, when the list is already at item 0. A tap on the
        // language that is already selected writes an equal value, and mutableStateOf then sees no
        // change, so the effect does not restart.
        listState.scrollToItem(0)
    }

    // safeDrawingPadding is applied after the background, so the background colour fills behind
    // the system bars while the content stays inside the safe area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PrivacyBackground)
            .safeDrawingPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The top bar receives the plain language value and reports changes through a lambda. It
        // never holds the State object.
        PrivacyTopBar(
            language = language,
            onLanguageChange = { language = it },
            onBack = onBack,
        )
        // Drawn in both branches, so the divider under the top bar also appears above the warning
        // panel.
        HorizontalDivider(color = PrivacyDivider)

        // Either the full list or the warning panel fills the space under the divider, never both.
        if (supportedVersion) {
            // The content padding adds side margins and a larger bottom inset, so the last item
            // can scroll clear of the screen edge.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 34.dp),
            ) {
                // Each builder call returns a function that is then invoked with the item scope as
                // receiver (the trailing this). Four single items come before the sections, so
                // section k sits at list position k + 4. For example, section 0 is at position 4
                // and, in the current version, the last section (index 13) is at position 17.
                item { PrivacyHeroItem(privacyVersion, languageState)(this) }
                // Second fixed item, at list position 1.
                item { PrivacyAtGlanceItem(languageState)(this) }
                // Third fixed item, at list position 2.
                item { PrivacySummaryItem(languageState)(this) }
                // Fourth fixed item, at list position 3. It receives the sections, the scope and
                // the shared list state, so any jump it performs targets this same list.
                item { TableOfContentsSection(sections, coroutineScope, listState, languageState)(this) }
                // One lazy item per section. The key lambda returns the section index, so every
                // key is unique, and the same content-type helper is given the sections list.
                items(
                    sections.size,
                    PrivacySectionKey({ index, _ -> index }, sections),
                    PrivacySectionContentType(sections),
                ) { index -> PrivacySectionContent(sections, languageState)(this, index) }
                // Closing item after all sections. At position sections.size + 4, which is 18 for
                // the current version, it also receives onBack.
                item { PrivacyNoticeItem(onBack, languageState)(this) }
            }
        } else {
            // The panel gets the current language value rather than the State, but it still
            // redraws when the user toggles because this function reads language here.
            UnsupportedPrivacyVersion(
                version = privacyVersion,
                language = language,
                onBack = onBack,
            )
        }
    }
}

// Top bar with a back button, the centered title and a ZH/EN language switch.
@Composable
private fun PrivacyTopBar(
    language: PrivacyLanguage,
    onLanguageChange: (PrivacyLanguage) -> Unit,
    onBack: () -> Unit
) {
    // A fixed 58 dp row. The title's weight(1f) takes whatever width the back box and the switch
    // leave, so the title is centred in that gap rather than across the full screen width.
    Row(
        modifier = Modifier.fillMaxWidth().height(58.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 48 dp square gives the small arrow glyph a larger tap area. A tap calls the same
        // onBack as the system back gesture.
        Box(
            modifier = Modifier.size(48.dp).clickable(onClick = onBack),
            contentAlignment = Alignment.Center
        ) { Text("‹", color = PrivacyText, fontSize = 30.sp, lineHeight = 30.sp) }
        // Only the title language changes here. The switch labels below stay the same whichever
        // language is selected.
        Text(
            text = if (language == PrivacyLanguage.ZH) "隐私政策" else "Privacy",
            modifier = Modifier.weight(1f),
            color = PrivacyText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        // Opaque pill behind both language buttons, which marks the selected one with a white fill
        // on top of it.
        Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFEDEAE6)) {
            Row(modifier = Modifier.padding(3.dp), verticalAlignment = Alignment.Top) {
                // Each button always writes its own fixed value, so tapping the active button
                // changes nothing.
                PrivacyLanguageButton("中文", language == PrivacyLanguage.ZH) { onLanguageChange(PrivacyLanguage.ZH) }
                PrivacyLanguageButton("EN", language == PrivacyLanguage.EN) { onLanguageChange(PrivacyLanguage.EN) }
            }
        }
    }
}

/**
 * Pill button for the language switch. Selection changes its fill, text colour and weight, but not
 * its size, so the switch does not shift when toggled.
 */
@Composable
private fun PrivacyLanguageButton(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The unselected fill is transparent, so the pill colour behind it shows through. The fixed 36
    // dp height keeps both buttons the same height.
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = if (selected) PrivacySurface else Color.Transparent,
        modifier = Modifier.height(36.dp).clickable(onClick = onClick)
    ) {
        // Horizontal padding only, so each button's width follows its label, for example the
        // two-glyph "中文" against "EN".
        Box(
            Modifier.padding(horizontal = 9.dp),
            contentAlignment = Alignment.Center
        ) {
            // 11 sp text with colour and weight switched by the selected flag.
            Text(
                text,
                color = if (selected) PrivacyPrimary else PrivacyTextSecondary,
                fontSize = 11.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}

/**
 * Takes a plain language value. The version line prints policyVersion exactly as given, whatever
 * string the caller passes.
 */
@Composable
internal fun PrivacyHero(
    language: PrivacyLanguage,
    policyVersion: String
) {
    // Brand label, localized title and version lines, stacked with 8 dp top padding between them.
    Column {
        // The brand label stays in English in both languages.
        Text(
            text = "VEYA · GLOBAL PRIVACY",
            color = PrivacyPrimary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.8.sp
        )
        // The 34 sp line height on 27 sp text leaves room for the localized title to wrap onto a
        // second line.
        Text(
            text = if (language == PrivacyLanguage.ZH) {
                "微遇全球隐私政策"
            } else {
                "Veya Global Privacy Policy"
            },
            color = PrivacyText,
            fontSize = 27.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 34.sp,
            modifier = Modifier.padding(top = 8.dp)
        )
        // The effective date shown depends on the policy version
        val effectiveDate = when (policyVersion) {
            // Only the current version gets this date string. Every other string, including the
            // legacy version, falls into the else branch. Each branch uses a numeric format for
            // PrivacyLanguage.ZH and a spelled-out month otherwise.
            CURRENT_GLOBAL_PRIVACY_VERSION -> if (language == PrivacyLanguage.ZH) "2026-09-28" else "September 28, 2026"
            else -> if (language == PrivacyLanguage.ZH) "2026-08-18" else "August 18, 2026"
        }
        // Two lines joined by "\n": the raw version string, then the effective date picked above.
        Text(
            text = if (language == PrivacyLanguage.ZH) {
                "隐私版本：$policyVersion\n更新 / 生效日期：$effectiveDate"
            } else {
                "Privacy Version: $policyVersion\nUpdated / Effective: $effectiveDate"
            },
            color = PrivacyTextTertiary,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}

/**
 * Draws four short facts as cards, two per row, for whichever language is passed.
 */
@Composable
internal fun PrivacyAtGlance(
    language: PrivacyLanguage,
) {
    // Computed once and used only to choose which list of title-to-body pairs to build.
    val isChinese = language == PrivacyLanguage.ZH
    // Each pair is title to body. The first title, "18+ Only", is identical in both lists, while
    // the other titles are translated.
    val items =
        if (isChinese) {
            // Four entries. The loop below reads index i + 1, so this list must keep an even
            // count.
            listOf(
                "18+ Only" to "微遇仅面向成年用户。",
                "按需权限" to "相机/麦克风只在音视频功能时使用。",
                "通信服务商" to "Tencent IM + TRTC 单独披露。",
                "你的权利" to "查阅、更正、删除、撤回同意、注销等。",
            )
        } else {
            // Keep the same count and order as the zh list so the two languages lay out the same
            // grid.
            listOf(
                "18+ Only" to "Veya is for adults only.",
                "Just-in-time" to "Camera/mic are used for call features.",
                "Providers" to "Tencent IM + TRTC are disclosed.",
                "Your rights" to "Access, correct, delete, withdraw, and more.",
            )
        }

    // spacedBy(8.dp) puts the vertical gap between rows. The 20 dp top padding separates the grid
    // from the hero.
    Column(
        modifier =
            Modifier
                .padding(top = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Two cards per row
        for (i in items.indices step 2) {
            // With four items, i takes the values 0 and 2, giving rows with items 0 and 1, then
            // items 2 and 3.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) on both cards splits the row width equally, after the 8 dp gap.
                PrivacyMiniCard(
                    modifier = Modifier.weight(1f),
                    title = items[i].first,
                    body = items[i].second,
                )
                // The right-hand card of the row, built from items[i + 1].
                PrivacyMiniCard(
                    modifier = Modifier.weight(1f),
                    title = items[i + 1].first,
                    body = items[i + 1].second,
                )
            }
        }
    }
}

/**
 * The caller's modifier carries the row weight and goes on the Surface, so the whole card takes
 * its share of the row width.
 */
@Composable
private fun PrivacyMiniCard(
    modifier: Modifier,
    title: String,
    body: String,
) {
    // White rounded card, shaped by the caller's modifier.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = PrivacySurface,
    ) {
        // 12 dp inner padding around both text lines.
        Column(
            modifier = Modifier.padding(12.dp),
        ) {
            // Title line, bold 11 sp.
            Text(
                text = title,
                color = PrivacyText,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
            // Body line, set slightly smaller than the title with a taller line height, so wrapped
            // lines stay readable.
            Text(
                text = body,
                color = PrivacyTextSecondary,
                fontSize = 10.5.sp,
                lineHeight = 16.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

/**
 * A single tinted card with a one-paragraph summary in the chosen language.
 */
@Composable
internal fun PrivacySummary(language: PrivacyLanguage) {
    // The padding sits in the modifier passed to Surface, so it acts as outer spacing around the
    // tinted card rather than inside it.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = PrivacyPrimarySoft,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp, bottom = 20.dp),
    ) {
        // The text colour is a literal rather than a named constant, unlike the other text colours
        // in this file. The 15 dp padding here is the card's inner margin.
        Text(
            text = if (language == PrivacyLanguage.ZH) {
                "隐私摘要：我们只处理提供账号、匹配、通信、计费、安全和客服所需的数据；当前不把身份证/人脸作为注册必收项。阅读或同意隐私政策不等于对所有可选处理“一揽子同意”。"
            } else {
                "Privacy summary: Veya processes data needed for accounts, matching, communications, billing, safety, and support. Government ID/facial data are not current registration requirements. Reading or accepting this notice is not blanket consent to every optional processing activity."
            },
            color = Color(0xFF4F4A72),
            fontSize = 12.sp,
            lineHeight = 19.sp,
            modifier = Modifier.padding(15.dp),
        )
    }
}

/**
 * Lists the sections as tappable rows. It reports the tapped zero-based index into sections, not a
 * list position, so the caller must map it (for example by adding the four leading items).
 */
@Composable
internal fun PrivacyTableOfContents(
    language: PrivacyLanguage,
    sections: List<PrivacySection>,
    onSectionClick: (Int) -> Unit,
) {
    // The bottom padding in the Surface modifier spaces the card from the first section.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = PrivacySurface,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 24.dp),
    ) {
        // The inner Column adds 14 dp side and 8 dp vertical padding inside the card.
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            // Header line, drawn once before the first divider.
            Text(
                text = if (language == PrivacyLanguage.ZH) "目录 · 点击跳转" else "Contents · Tap to jump",
                color = PrivacyTextTertiary,
                fontSize = 11.sp,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
            )
            // A divider is drawn before every row, including the first and none after the last. So
            // 14 sections give 14 dividers.
            sections.forEachIndexed { index, section ->
                HorizontalDivider(
                    color = Color(0xFFF0EEEB),
                )
                // clickable comes before padding, so the whole padded row, not just the text,
                // responds to taps.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSectionClick(index) }
                        .padding(horizontal = 4.dp, vertical = 10.dp),
                ) {
                    // Two-digit number from the zero-based index: index 0 gives "01", and index 13
                    // gives "14". From 100 sections on, padStart adds nothing and the number grows
                    // to three digits.
                    Text(
                        text = (index + 1).toString().padStart(2, '0'),
                        color = PrivacyTextTertiary,
                        fontSize = 9.sp,
                        modifier = Modifier.padding(end = 10.dp),
                    )
                    // Picks zhTitle for PrivacyLanguage.ZH and enTitle for any other value.
                    Text(
                        text = if (language == PrivacyLanguage.ZH) section.zhTitle else section.enTitle,
                        color = PrivacyText,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        }
    }
}

// Draws one numbered privacy section: title, body text and a divider beneath it.
@Composable
internal fun PrivacySectionBlock(
    index: Int,
    section: PrivacySection,
    language: PrivacyLanguage,
) {
    // The 22 dp bottom padding plus the divider's own 22 dp top padding spaces one section from
    // the next.
    Column(
        modifier = Modifier.padding(bottom = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The heading number is index + 1, so the first section reads "1. " followed by its title.
        // The number matches the table of contents only when both receive the same index.
        Text(
            text = "${index + 1}. ${if (language == PrivacyLanguage.ZH) section.zhTitle else section.enTitle}",
            color = PrivacyText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 24.sp,
        )
        // Bodies keep their blank-line paragraph breaks as written. The colour is a literal rather
        // than one of the named constants.
        Text(
            text = if (language == PrivacyLanguage.ZH) section.zhBody else section.enBody,
            modifier = Modifier.padding(top = 10.dp),
            color = Color(0xFF49484F),
            fontSize = 13.5.sp,
            lineHeight = 23.sp,
        )

        // Every block ends with this divider, including the last, before the closing notice item.
        HorizontalDivider(
            modifier = Modifier.padding(top = 22.dp),
            color = PrivacyDivider,
        )
    }
}

// Shown when the server requires a privacy version that this app build does not contain.
@Composable
private fun UnsupportedPrivacyVersion(
    version: String,
    language: PrivacyLanguage,
    onBack: () -> Unit,
) {
    // Vertically centred column holding the warning panel and one full-width button.
    Column(
        Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // Full-width warning panel, with the heading and explanation stacked inside.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = PrivacyWarningSoft,
            shape = RoundedCornerShape(16.dp),
        ) {
            // The heading and body both use PrivacyWarningText on the soft warning fill.
            Column(Modifier.padding(18.dp)) {
                // Heading for the panel shown when the requested version is not supported.
                Text(
                    if (language == PrivacyLanguage.ZH) "隐私政策版本已更新" else "Privacy Policy version updated",
                    color = PrivacyWarningText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // ifBlank replaces an empty or whitespace-only version with a localized
                // placeholder, so the quotes never enclose nothing. Any other string is shown
                // verbatim.
                Text(
                    if (language == PrivacyLanguage.ZH) {
                        "服务端要求的隐私版本“${version.ifBlank { "读取中" }}”尚未包含在当前 App 正文中。为避免展示旧政策后继续接受，请返回并刷新或更新 App。"
                    } else {
                        "The server requires Privacy Policy version “${version.ifBlank { "loading" }}”, which is not included in this app build. To avoid showing an outdated policy and accepting it, return and refresh or update the app."
                    },
                    modifier = Modifier.padding(top = 10.dp),
                    color = PrivacyWarningText,
                    fontSize = 13.sp,
                    lineHeight = 21.sp,
                )
            }
        }
        // The only action on this screen calls onBack, the same callback as the back gesture and
        // the top bar arrow. No acceptance can start from here.
        Button(
            onClick = onBack,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp)
                .height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = PrivacyPrimary,
            ),
        ) {
            // Only the label is localized; the button always calls onBack.
            Text(if (language == PrivacyLanguage.ZH) "返回登录页" else "Back to Login")
        }
    }
}
