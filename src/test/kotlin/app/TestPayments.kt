package app

import stubs.backend.Backend
import stubs.backend.LedgerEntry
import java.time.Instant

/** Tests only: the payment channel reports this recharge order paid, which credits its coins. */
fun Backend.markPaid(orderId: Long) = synchronized(this) {
    val order = rechargeOrders.first { it.id == orderId }
    if (order.status == "paid") return@synchronized
    order.status = "paid"
    order.paidAt = Instant.now()
    order.user.balance += order.pack.coinAmount
    order.ledgerEntry = LedgerEntry(id(), order.user, "recharge", order.pack.coinAmount, order.user.balance, order.user.reserved, "recharge_order", order.id)
        .also { ledger += it }
}
