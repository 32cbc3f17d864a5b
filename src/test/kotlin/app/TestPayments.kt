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

/** Tests only: the user recharges with the first package and the channel reports it paid. */
fun Backend.creditFirstPackage(mobile: String) {
    val order = synchronized(this) {
        stubs.backend.RechargeOrder(id(), user(mobile)!!, app.core.network.RechargePackageData(1, 600, 60, 1), "alipay_app").also { rechargeOrders += it }
    }
    markPaid(order.id)
}
