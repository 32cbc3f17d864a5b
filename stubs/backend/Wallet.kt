// Backend stand-in: wallet ledger, recharge packages and orders. Alipay can't be had here, so an
// order stays unpaid; only a test may mark one paid, by code among the tests.
package stubs.backend

import app.core.network.ClientPaymentResultData
import app.core.network.CloseRechargeOrderBody
import app.core.network.CloseRechargeOrderData
import app.core.network.CreatePaymentPayloadBody
import app.core.network.CreateRechargeOrderBody
import app.core.network.LedgerData
import app.core.network.LedgerItemData
import app.core.network.PaymentPayloadData
import app.core.network.RechargeOrderData
import app.core.network.RechargeOrderHistoryData
import app.core.network.RechargeOrderHistoryItemData
import app.core.network.RechargePackageData
import app.core.network.RechargePackagesData
import app.core.network.RechargeReceiptData
import app.core.network.RechargeResultData
import java.time.Instant

/**
 * Keeps ledger entries and recharge orders in in-memory lists. debit lowers the balance and
 * records a negative entry holding the balances after it. An order turns paying when a payment
 * payload is asked for, and closed on close unless it is already paid. The ledger and
 * order-history pages list newest id first, and the next cursor is the last id returned. The
 * payload's total_amount is amountFen / 100.0, so package 1 at 600 fen gives 6.0.
 */
class LedgerEntry(val id: Long, val user: User, val type: String, val amount: Long, val availableAfter: Long, val reservedAfter: Long, val bizType: String, val bizId: Long) {
    val createdAt: Instant = Instant.now()
}

class RechargeOrder(val id: Long, val user: User, val pack: RechargePackageData, val channel: String) {
    var status = "created"
    val createdAt: Instant = Instant.now()
    val paymentExpiresAt: Instant = createdAt.plusSeconds(15 * 60)
    var paidAt: Instant? = null
    var closedAt: Instant? = null
    var failureReason: String? = null
    var providerStatus: String? = null
    var ledgerEntry: LedgerEntry? = null
}

private const val PACKAGE_VERSION = "packages-v1"
private val packages = listOf(
    RechargePackageData(1, 600, 60, 1), RechargePackageData(2, 3000, 320, 2), RechargePackageData(3, 9800, 1080, 3),
)

internal fun Backend.debit(user: User, amount: Long, type: String, bizType: String, bizId: Long) {
    user.balance -= amount
    ledger += LedgerEntry(id(), user, type, -amount, user.balance, user.reserved, bizType, bizId)
}

internal fun Backend.walletRoutes() {
    route("GET", "api/v1/wallet/ledger") { request ->
        val user = request.me()
        val type = request.query["type"]
        val entries = ledger.filter { it.user.id == user.id && (type == null || it.type == type) }.sortedByDescending { it.id }
        val below = request.query["cursor"]?.toLongOrNull()
        val size = request.query["page_size"]?.toIntOrNull() ?: 20
        val rest = if (below == null) entries else entries.filter { it.id < below }
        val page = rest.take(size)
        LedgerData(page.map { entry ->
            val call = calls.firstOrNull { entry.bizType == "call_session" && it.id == entry.bizId }
            LedgerItemData(
                entry.id, entry.type, entry.amount, entry.availableAfter, entry.reservedAfter, entry.bizType, entry.bizId, entry.createdAt.toString(),
                call?.mediaType, call?.connectedSeconds, call?.connectedAt?.toString(), call?.endedAt?.toString(), call?.status,
            )
        }, page.lastOrNull()?.takeIf { rest.size > size }?.id?.toString())
    }
    route("GET", "api/v1/wallet/packages") { request ->
        request.me()
        if (request.query["channel"] != "alipay_app") throw ApiError(400, "PAYMENT_CHANNEL_UNSUPPORTED", "unsupported channel")
        RechargePackagesData(packages, PACKAGE_VERSION, "到账以服务端确认结果为准。", "alipay_app")
    }
    route("POST", "api/v1/recharge-orders") { request ->
        val user = request.me()
        val body = body<CreateRechargeOrderBody>(request)
        if (body.packageVersion != PACKAGE_VERSION) throw ApiError(409, "PACKAGE_VERSION_EXPIRED", "套餐已更新，请重新选择")
        val pack = packages.firstOrNull { it.packageId == body.packageId } ?: throw ApiError(404, "PACKAGE_NOT_FOUND", "no such package")
        val order = RechargeOrder(id(), user, pack, body.channel)
        rechargeOrders += order
        RechargeOrderData(order.id, pack.amountFen, pack.coinAmount, order.status)
    }
    route("GET", "api/v1/recharge-orders") { request ->
        val user = request.me()
        val mine = rechargeOrders.filter { it.user.id == user.id }.sortedByDescending { it.id }
        val below = request.query["cursor"]?.toLongOrNull()
        val size = request.query["page_size"]?.toIntOrNull() ?: 20
        val rest = if (below == null) mine else mine.filter { it.id < below }
        val page = rest.take(size)
        RechargeOrderHistoryData(page.map(::historyItem), page.lastOrNull()?.takeIf { rest.size > size }?.id)
    }
    route("POST", "api/v1/recharge-orders/{orderId}/payment-payload") { request ->
        val order = ownOrder(request)
        body<CreatePaymentPayloadBody>(request)
        if (order.status != "created" && order.status != "paying") throw ApiError(409, "ORDER_NOT_PAYABLE", "订单不可支付")
        order.status = "paying"
        PaymentPayloadData(
            mapOf("order_string" to "app_id=standin&out_trade_no=${order.id}&total_amount=${order.pack.amountFen / 100.0}"),
            order.paymentExpiresAt.toString(),
        )
    }
    route("GET", "api/v1/recharge-orders/{orderId}") { request ->
        val order = ownOrder(request)
        request.query["channel_result_code"]?.let { order.providerStatus = it }
        ClientPaymentResultData(order.id, order.status, displayStatus(order), order.status == "paying")
    }
    route("GET", "api/v1/recharge-orders/{orderId}/result") { request ->
        val order = ownOrder(request)
        RechargeResultData(
            order.id,
            when (order.status) { "paid" -> "credited"; "closed" -> "closed"; else -> "pending" },
            order.ledgerEntry?.let { RechargeReceiptData(order.channel, order.id.toString().takeLast(4), order.pack.amountFen, order.pack.coinAmount, it.id, order.paidAt?.toString()) },
            order.user.balance,
        )
    }
    route("POST", "api/v1/recharge-orders/{orderId}/close") { request ->
        val order = ownOrder(request)
        val body = body<CloseRechargeOrderBody>(request)
        if (order.status != "paid") {
            order.status = "closed"
            order.closedAt = Instant.now()
            order.failureReason = body.failureReason
            order.providerStatus = body.providerStatus
        }
        CloseRechargeOrderData(order.status, order.status == "closed")
    }
}

private fun Backend.ownOrder(request: Request): RechargeOrder {
    val user = request.me()
    return rechargeOrders.firstOrNull { it.id == request.long(3) && it.user.id == user.id } ?: throw ApiError(404, "ORDER_NOT_FOUND", "no such order")
}

private fun displayStatus(order: RechargeOrder) = when (order.status) {
    "paid" -> "已到账"
    "closed" -> "未支付，已关闭"
    "paying" -> "等待支付"
    else -> "已创建"
}

private fun historyItem(order: RechargeOrder) = RechargeOrderHistoryItemData(
    order.id, order.pack.amountFen, order.pack.coinAmount, order.channel, order.status, displayStatus(order), order.failureReason,
    order.providerStatus, order.id.toString().takeLast(4), order.createdAt.toString(), order.paymentExpiresAt.toString(),
    order.paidAt?.toString(), order.closedAt?.toString(), null,
)
