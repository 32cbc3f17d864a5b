/*
 * Holds the settings screen state: role and agreement version, profile fields with a version
 * number and loaded flag, display-photo count against a maximum, and the account deletion flow
 * with blockers, resolution codes, request status and cooling-off end. It also holds busy, info
 * and error flags, and defaults give an initial state.
 */
package app.feature.settings

import app.core.network.DeletionBlockerData
import app.core.ui.PresentedError

/**
 * Generated equals compares avatarJpeg by array reference, so two states match only when they
 * share one byte array.
 */
data class SettingsUiState(
    val role: String = "",
    val acceptedAgreementVersion: String? = null,
    val policyVisible: Boolean = false,
    // プロフィール
    val nickname: String = "",
    val bio: String = "",
    val birthYear: Int? = null,
    val avatarType: String = "preset",
    val avatarKey: String? = null,
    // アバター画像の JPEG バイト列
    val avatarJpeg: ByteArray? = null,
    val profileVersion: Long = 0L,
    val profileLoaded: Boolean = false,
    // 表示用写真
    val displayPhotoCount: Int = 0,
    val displayPhotoMax: Int = 6,
    // 退会
    val canDelete: Boolean? = null,
    val blockerMessage: String? = null,
    /** 阻害要因リスト。 */
    val blockers: List<DeletionBlockerData> = emptyList(),
    /** 解消手段コード。 */
    val resolutionActions: List<String> = emptyList(),
    val deletionReason: String = "",
    val deletionRequestId: Long? = null,
    val deletionStatus: String? = null,
    val deletionFlowVisible: Boolean = false,
    val coolingOffEndsAt: String? = null,
    val infoMessage: String? = null,
    val busy: Boolean = false,
    val error: PresentedError? = null,
)
