/*
 * Maps each ledger filter to a raw type string, with null for ALL.
 */
package app.feature.wallet

enum class LedgerFilter(val rawType: String?) {
    ALL(null),
    RECHARGE("recharge"),
    DEBIT("call_debit"),
    RESERVE("call_reserve"),
    RELEASE("call_release"),
}
