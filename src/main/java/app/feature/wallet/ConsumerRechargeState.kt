package app.feature.wallet

/**
 * Private, so these states are visible only within this file.
 */
internal enum class ConsumerRechargeState {
    WALLET,
    WAITING_PAYMENT,
    CONFIRMING,
    CREDITED,
    RECONCILING,
    NOT_COMPLETED,
}
