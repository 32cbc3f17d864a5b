package app.feature.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.WalletSafetyRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsCoordinator(
    application: Application,
    private val repository: WalletSafetyRepository,
) : AndroidViewModel(application) {

    private val mutableState = MutableStateFlow(SettingsCoordinatorUiState())
    /**
     * Nothing happens unless both a package id and a package version are selected, and in that
     * case the loading flag is left untouched. paymentMode is read from this snapshot, so both
     * requests use the same mode.
     */
    private fun createPayment() = viewModelScope.launch {
        val wallet = mutableState.value.wallet
        val packageId = wallet.selectedPackageId ?: return@launch
        val packageVersion = wallet.packageVersion ?: return@launch
        mutableState.update {
            it.copy(
                wallet = it.wallet.copy(
                    loading = true,
                    error = null,
                )
            )
        }
        val orderResult = repository.createOrder(packageId, packageVersion, wallet.paymentMode)
        if (orderResult is ApiResult.Failure) {
            walletFailure(orderResult)
            return@launch
        }
        // Every result that is not a Failure is treated as Success here; any other subtype would
        // throw ClassCastException.
        val orderSuccess = orderResult as ApiResult.Success
        val orderId = orderSuccess.data.orderId
        val payloadResult = repository.paymentPayload(orderId, wallet.paymentMode)
        if (payloadResult is ApiResult.Failure) {
            walletFailure(payloadResult)
            return@launch
        }
        val payloadSuccess = payloadResult as ApiResult.Success
        // A missing, non-string or blank order_string counts as invalid. The order id is still
        // stored, so the order can later be refreshed or closed.
        val orderString = (payloadSuccess.data.paymentPayload["order_string"] as? String)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        if (orderString == null) {
            val paymentFailure = ApiResult.Failure(
                errorCode = "PAYMENT_ALIPAY_ORDER_STRING_INVALID",
                message = "未取得有效的支付宝支付参数，请稍后重试",
                requestId = payloadSuccess.requestId,
                httpStatus = null,
                retryable = true,
            )
            mutableState.update {
                it.copy(
                    wallet = it.wallet.copy(
                        orderId = orderId,
                        orderStatus = orderSuccess.data.orderStatus,
                        alipayOrderString = null,
                        loading = false,
                        error = present(paymentFailure),
                    )
                )
            }
            return@launch
        }
        // The order string is kept in state only until the SDK result arrives, and polling is
        // switched on here.
        mutableState.update {
            it.copy(
                wallet = it.wallet.copy(
                    orderId = orderId,
                    orderStatus = orderSuccess.data.orderStatus,
                    orderPollingRequired = true,
                    resultMessage = "正在打开支付宝。支付后返回微遇，到账以服务端确认结果为准。",
                    alipayOrderString = orderString,
                    paymentExpiresAt = payloadSuccess.data.paymentExpiresAt,
                    loading = false,
                )
            )
        }
    }
    /**
     * The order string is cleared first so the same payload is not launched twice. A null or
     * unknown status is passed to the server untrimmed.
     */
    private fun handleAlipaySdkResult(resultStatus: String?) {
        mutableState.update {
            it.copy(
                wallet = it.wallet.copy(
                    resultMessage = "支付结果正在由服务端确认，请稍候。",
                    alipayOrderString = null,
                )
            )
        }
        // Known failure statuses close the unpaid order first; anything else is confirmed by the server.
        when (resultStatus?.trim().orEmpty()) {
            "6001" -> closeUnpaidAlipayOrder("user_cancelled", "6001")
            "4000" -> closeUnpaidAlipayOrder("provider_failed", "4000")
            "sdk_error" -> closeUnpaidAlipayOrder(
                failureReason = "client_sdk_error",
                providerStatus = "sdk_error",
            )
            "activity_unavailable" -> closeUnpaidAlipayOrder(
                failureReason = "client_activity_unavailable",
                providerStatus = "activity_unavailable",
            )
            else -> refreshPaymentResult(resultStatus)
        }
    }

    /**
     * Without an order id this does nothing. The status passed to the close call is also reported
     * as the channel result code.
     */
    private fun closeUnpaidAlipayOrder(
        failureReason: String,
        providerStatus: String,
    ) = viewModelScope.launch {
        val orderId = mutableState.value.wallet.orderId ?: return@launch
        repository.closeOrder(orderId, failureReason, providerStatus)
        refreshPaymentResult(providerStatus)
    }

    private fun refreshPaymentResult(channelResultCode: String? = null) = viewModelScope.launch {
        val orderId = mutableState.value.wallet.orderId ?: return@launch
        mutableState.update {
            it.copy(
                wallet = it.wallet.copy(
                    loading = true,
                    error = null,
                )
            )
        }
        // Both calls must succeed before state changes. If the second one fails, the status from
        // the first is not stored.
        val resultResult = repository.clientPaymentResult(
            rechargeOrderId = orderId,
            channelResultCode = channelResultCode,
        )
        if (resultResult is ApiResult.Failure) {
            walletFailure(resultResult)
            return@launch
        }
        val resultSuccess = resultResult as ApiResult.Success
        val walletResultResult = repository.rechargeResult(orderId)
        if (walletResultResult is ApiResult.Failure) {
            walletFailure(walletResultResult)
            return@launch
        }
        val walletResultSuccess = walletResultResult as ApiResult.Success
        mutableState.update {
            it.copy(
                wallet = it.wallet.copy(
                    orderStatus = resultSuccess.data.orderStatus,
                    orderDisplayStatus = resultSuccess.data.displayStatus,
                    orderPollingRequired = resultSuccess.data.pollingRequired,
                    paymentResultSummary = walletResultSuccess.data,
                    loading = false,
                )
            )
        }
    }
}
