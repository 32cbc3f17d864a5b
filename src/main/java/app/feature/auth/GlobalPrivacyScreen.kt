package app.feature.auth

import androidx.compose.ui.graphics.Color

// Versions of the global privacy notice; acceptance of any supported version is treated as valid.
private const val CURRENT_GLOBAL_PRIVACY_VERSION = "dev-mvp-v2"
/**
 * Any acceptance recorded under this exact string only matches while the string stays unchanged.
 * Editing the text silently turns those acceptances into an unsupported version.
 */
private const val LEGACY_GLOBAL_PRIVACY_VERSION = "dev-mvp-v1"
/**
 * Membership is an exact, case-sensitive string match, so a stored version with different spacing
 * or casing counts as unsupported. Removing a version from this set stops earlier acceptances of
 * it from counting. When a new current version is introduced, the previous current value must stay
 * listed here if acceptances under it should remain valid. If both constants ever held the same
 * string, the set would collapse to a single element.
 */
private val SupportedGlobalPrivacyVersions = setOf(
    LEGACY_GLOBAL_PRIVACY_VERSION,
    CURRENT_GLOBAL_PRIVACY_VERSION
)
/**
 * Color(Long) reads the literal as 0xAARRGGBB. Here that is alpha 0xFF (fully opaque), red 0xF7 =
 * 247, green 0xF6 = 246 and blue 0xF3 = 243. Every color below also uses alpha 0xFF, so none is
 * translucent and layering them never blends. All of these are private, so retuning them affects
 * nothing outside this file.
 */
private val PrivacyBackground = Color(0xFFF7F6F3)
/**
 * Pure white (255/255/255), only a few steps brighter than PrivacyBackground (247/246/243). The
 * contrast between the two is deliberately small, so darkening the background further changes how
 * distinct surfaces look.
 */
private val PrivacySurface = Color(0xFFFFFFFF)
/**
 * The three text tones step from dark to light by their red channel: 0x18 = 24, 0x68 = 104, 0x92 =
 * 146. Keep that order if any is retuned, otherwise the emphasis levels stop reading as a
 * hierarchy.
 */
private val PrivacyText = Color(0xFF18181B)
/**
 * Red and green 0x68 = 104, blue 0x70 = 112: a mid grey with a slight blue lean, shared by the
 * tertiary tone below.
 */
private val PrivacyTextSecondary = Color(0xFF686870)
/**
 * Lightest text tone, with red and green 0x92 = 146 and blue 0x9A = 154. It keeps the same +8 blue
 * offset as PrivacyTextSecondary.
 */
private val PrivacyTextTertiary = Color(0xFF92929A)
/**
 * Channels 230/228/223 against the background's 247/246/243. That is 17 to 20 steps darker per
 * channel, and it keeps the same warm cast where blue is the lowest channel.
 */
private val PrivacyDivider = Color(0xFFE6E4DF)
/**
 * Red 0x65 = 101, green 0x58 = 88, blue 0xE8 = 232, a hue of about 246°.
 */
private val PrivacyPrimary = Color(0xFF6558E8)
/**
 * Channels 238/236/255 give a hue of 240 + 60 × (238 − 236) / (255 − 236) ≈ 246°, matching
 * PrivacyPrimary. Changing either color without the other breaks that match.
 */
private val PrivacyPrimarySoft = Color(0xFFEEECFF)
/**
 * Channels 255/244/228 give a hue of 60 × (244 − 228) / (255 − 228) ≈ 36°.
 */
private val PrivacyWarningSoft = Color(0xFFFFF4E4)
/**
 * Channels 123/80/21 give a hue of 60 × (80 − 21) / (123 − 21) ≈ 35°, essentially the hue of
 * PrivacyWarningSoft at a much lower lightness. Retune the two together to keep them in one color
 * family.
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
