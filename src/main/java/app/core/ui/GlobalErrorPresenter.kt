/*
 * Turns an ApiResult.Failure into a PresentedError. A `when` on the error code picks a fixed
 * Chinese message and a RecoveryAction; for profile validation codes it uses the backend's own
 * message instead. A second `when` turns the chosen action into a button label. Codes not listed
 * fall back to the backend message when it is short enough, or to a generic text otherwise. The
 * request id is passed through unchanged.
 */
package app.core.ui

import app.core.network.ApiResult

object GlobalErrorPresenter {
  fun present(failure: ApiResult.Failure): PresentedError {
    val (message, action) = when (failure.errorCode) {
      "NETWORK_UNAVAILABLE" -> "网络连接不可用，请检查后重试" to RecoveryAction.RETRY
      "RATE_LIMITED" -> "操作过于频繁，请稍后再试" to RecoveryAction.RETRY
      "SMS_CODE_INVALID" -> "验证码错误或已过期，请重新输入" to RecoveryAction.RETRY
      "AUTHENTICATION_REQUIRED",
      "INVALID_TOKEN",
      "SESSION_REVOKED",
      "TOKEN_DEVICE_MISMATCH",
      "SESSION_EXPIRED" -> "登录状态已失效，请重新验证手机号" to RecoveryAction.LOGIN_AGAIN
      "ROLE_IMMUTABLE" -> "角色已经锁定，无法在客户端修改" to RecoveryAction.CONTACT_SUPPORT
      "INVALID_ROLE" -> "请选择角色并确认锁定提示" to RecoveryAction.NONE
      "INVALID_NICKNAME" -> failure.message to RecoveryAction.EDIT_PROFILE
      "INVALID_BIO" -> failure.message to RecoveryAction.EDIT_PROFILE
      "INVALID_BIRTH_YEAR" -> failure.message to RecoveryAction.EDIT_PROFILE
      "INVALID_CITY_CODE" -> failure.message to RecoveryAction.EDIT_PROFILE
      "PROFILE_VERSION_CONFLICT" -> failure.message to RecoveryAction.EDIT_PROFILE
      "SVC01_NOT_CONFIGURED", "SVC02_NOT_CONFIGURED", "SVC03_NOT_CONFIGURED", "SVC07_NOT_CONFIGURED" -> "当前环境未配置对应服务，请联系管理员" to RecoveryAction.CONTACT_SUPPORT
      "INVALID_MOBILE" -> "请输入正确的 11 位手机号" to RecoveryAction.NONE
      "UNDERAGE_RESULT_REQUIRED" -> "成年核验结果不满足准入条件" to RecoveryAction.NONE
      "AGREEMENT_VERSION_EXPIRED" -> "协议已更新，请重新阅读并确认" to RecoveryAction.REFRESH_AGREEMENT
      "ROLE_CONFLICT" -> "角色已经锁定，无法在客户端修改" to RecoveryAction.CONTACT_SUPPORT
      "ROLE_CONFIRMATION_REQUIRED" -> "请选择角色并确认锁定提示" to RecoveryAction.NONE
      else -> {
        // The backend text is kept only if it is non-blank and at most 160 characters. For
        // example, a 200-character message is dropped and the generic fallback is shown.
        val safeBackendMessage = failure.message
          .takeIf { it.isNotBlank() && it.length <= 160 }
        // For unknown codes, the only case that offers a retry is when the failure is marked
        // retryable.
        val recovery = if (failure.retryable) RecoveryAction.RETRY else RecoveryAction.NONE
        (safeBackendMessage ?: "暂时无法完成，请稍后重试") to recovery
      }
    }
    // This `when` must cover every enum value, so adding a RecoveryAction needs a label here. NONE
    // gives a null label, so no button is offered.
    val recoveryLabel = when (action) {
      RecoveryAction.RETRY -> "重试"
      RecoveryAction.LOGIN_AGAIN -> "重新登录"
      RecoveryAction.REFRESH_AGREEMENT -> "刷新协议"
      RecoveryAction.EDIT_PROFILE -> "返回修改"
      RecoveryAction.CONTACT_SUPPORT -> "联系支持"
      RecoveryAction.NONE -> null
    }
    return PresentedError(
      message = message,
      recoveryLabel = recoveryLabel,
      recoveryAction = action,
      requestId = failure.requestId,
    )
  }
}
