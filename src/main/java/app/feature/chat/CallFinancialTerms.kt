/*
 * Compares two call quotes field by field across conversation, call type, payer and the billing
 * fields.
 */
package app.feature.chat

import app.core.network.CallQuoteData

internal fun sameCallFinancialTerms(before: CallQuoteData, after: CallQuoteData): Boolean {
    // True only when all six fields match; quote fields not listed here do not affect the result.
    return before.conversationId == after.conversationId &&
        before.callType == after.callType &&
        before.coinsPerMinute == after.coinsPerMinute &&
        before.billingUnitSec == after.billingUnitSec &&
        before.unitCoins == after.unitCoins &&
        before.payerUserId == after.payerUserId
}
