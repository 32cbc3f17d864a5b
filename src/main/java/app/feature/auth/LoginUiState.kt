package app.feature.auth

import app.core.ui.PresentedError

/** Login + adult-confirm dialog state. */
data class LoginUiState(
  val mobile: String = "",
  val smsCode: String = "",
  val smsRequestId: String? = null,
  val resendAfterSec: Int = 0,
  val expiresInSec: Long = 0,
  val providerMode: String = "",
  val inviteCode: String = "",
  val adultConfirmed: Boolean = false,
  val busy: Boolean = false,
  val error: PresentedError? = null,
)
