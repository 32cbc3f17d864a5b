package app.feature.auth

private const val GlobalPrivacyVersion = "dev-mvp-v1"
private const val MvpPublicPrivacyVersion = "dev-mvp-v2"

/**
 * A version missing from this set fails isSupportedGlobalPrivacyVersion even if a constant exists
 * for it, so each new version constant must be added here.
 */
private val SupportedGlobalPrivacyVersions = setOf(GlobalPrivacyVersion, MvpPublicPrivacyVersion)

/**
 * Shown only for MvpPublicPrivacyVersion, so editing this text changes what that version displays.
 * Keep the Chinese and English fields saying the same thing.
 */
private val PromotionAttributionPrivacySection = PrivacySection(
    titleCn = "推广归因与效果统计",
    titleEn = "Promotion attribution and measurement",
    contentCn = "当你通过合作推广活动进入微遇时，我们会处理与推广归因有关的最小必要信息，包括合作方/活动公开码、第一方随机访客标识、推广触达时间与来源、短期交接令牌，以及在符合归因规则时形成的账号与活动归因关系。服务器对访客标识和短期交接令牌保存摘要而非原始值；不会为推广归因采集 IMEI、OAID 等设备指纹，也不进行概率式跨浏览器匹配。\n\n处理目的包括：把推广落地页触达与后续注册建立确定性关联；衡量活动效果；防止重复、重放和滥用；支持运营核对、争议处理和管理员审计/纠错。合作方或活动公开码本身不是短信验证码，也不应被客户端当作可信 partnerId/campaignId。\n\n浏览器第一方访客标识采用 30 天基础保持期；如活动配置的归因窗口更长，可延长至该归因窗口。短期交接令牌设计为短时有效。其他推广触达、最终归因及必要审计记录的保存期限，根据活动归因窗口、安全/防重放需要、争议与审计所需期间以及适用法定义务确定；达到处理目的后按适用要求删除、匿名化或停止不再必要的处理。\n\n你可以通过本政策所列联系方式提出查阅、更正、删除或其他适用权利请求。若未来推广处理目的、方式、信息种类或重要接收方发生实质变化，我们会在适用法律要求的范围内更新告知并在需要时重新取得同意。",
    contentEn = "When you enter Veya through a partner promotion, Veya processes the minimum data needed for deterministic attribution, including the partner/campaign public code, a first-party random visitor identifier, promotion-touch time and source, a short-lived handoff token, and—when attribution rules are satisfied—the resulting account-to-campaign attribution. The server stores digests rather than raw values for the visitor identifier and short-lived handoff token. Veya does not use IMEI, OAID, or similar device fingerprints for promotion attribution and does not perform probabilistic cross-browser matching.\n\nPurposes include deterministically linking a promotion landing-page touch to later registration, measuring campaign performance, preventing duplicate/replayed/abusive attribution, and supporting operational reconciliation, disputes, administrator audit, and correction. A public partner/campaign code is not an SMS verification code and is not treated by the client as a trusted partnerId/campaignId.\n\nThe browser-side first-party visitor identifier has a 30-day baseline retention period and may extend to a longer configured campaign attribution window. The handoff token is designed to be short-lived. Retention for other promotion-touch, final-attribution, and necessary audit records is determined by the active attribution window, security/replay-prevention needs, necessary dispute/audit periods, and applicable legal obligations. When processing is no longer necessary, data is deleted, anonymized, or otherwise no longer processed as required.\n\nYou may use the contact methods in this Policy to request access, correction, deletion, or other rights available to you. If promotion-processing purposes, methods, data categories, or important recipients materially change in the future, Veya will update the notice and obtain renewed consent where required by applicable law.",
)

/**
 * Exact, case-sensitive string match against the set above.
 */
fun isSupportedGlobalPrivacyVersion(version: String) = version in SupportedGlobalPrivacyVersions

// Only the v2 policy carries the promotion attribution section.
private fun globalPrivacySectionsForVersion(privacyVersion: String): List<PrivacySection> = if (privacyVersion == MvpPublicPrivacyVersion) {
    // Appended after the shared sections, so it sits last in the returned list. The plus builds a
    // new list and leaves GlobalPrivacySections unchanged.
    GlobalPrivacySections + PromotionAttributionPrivacySection
} else {
    // Every other string lands here, including ones outside SupportedGlobalPrivacyVersions,
    // because this function does not check support itself.
    GlobalPrivacySections
}
