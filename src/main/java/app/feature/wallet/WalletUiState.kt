/*
 * Immutable snapshot of the wallet screen: wallet data, recharge packages, the selected package,
 * the current order with its payment fields, and busy and error flags.
 */
package app.feature.wallet

import app.core.network.RechargePackageData
import app.core.network.RechargeResultData
import app.core.network.WalletData
import app.core.ui.PresentedError

/**
 * Every field has a default, so WalletUiState() gives the empty starting state, with payment mode
 * alipay_app.
 */
data class WalletUiState(
    val wallet: WalletData? = null,
    val packages: List<RechargePackageData> = emptyList(),
    val packageVersion: String? = null,
    val paymentNotice: String? = null,
    val paymentMode: String = "alipay_app",
    val selectedPackageId: Long? = null,
    val orderId: Long? = null,
    val orderStatus: String? = null,
    val displayStatus: String? = null,
    val pollingRequired: Boolean = false,
    val paymentPayloadNotice: String? = null,
    val alipayOrderString: String? = null,
    val paymentExpiresAt: String? = null,
    val rechargeResult: RechargeResultData? = null,
    val busy: Boolean = false,
    val error: PresentedError? = null,
)
