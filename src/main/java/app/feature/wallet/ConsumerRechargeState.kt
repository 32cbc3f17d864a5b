/*
 * Lists the states a consumer recharge can be in, with no attached data.
 */
package app.feature.wallet

internal enum class ConsumerRechargeState {
    WALLET,
    WAITING_PAYMENT,
    CONFIRMING,
    CREDITED,
    RECONCILING,
    NOT_COMPLETED,
}
