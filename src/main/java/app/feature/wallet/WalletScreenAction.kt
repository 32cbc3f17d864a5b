/*
 * Sealed set of wallet screen events, so an exhaustive when must handle each one; only package
 * selection and the Alipay SDK result carry a value.
 */
package app.feature.wallet

sealed interface WalletScreenAction {
    data object Refresh : WalletScreenAction
    data class SelectPackage(val packageId: Long) : WalletScreenAction
    data object CreatePayment : WalletScreenAction
    data class AlipaySdkResult(val resultStatus: String?) : WalletScreenAction
    data object RefreshPaymentResult : WalletScreenAction
    data object Back : WalletScreenAction
    data object OpenLedger : WalletScreenAction
    data object OpenSupport : WalletScreenAction
}
