package app.feature.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.WalletSafetyRepository
import app.feature.wallet.LedgerFilter
import app.feature.wallet.LedgerScreenAction
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsCoordinator(
    application: Application,
    private val repository: WalletSafetyRepository,
) : AndroidViewModel(application) {
    private val mutableState = MutableStateFlow(SettingsCoordinatorUiState())
    private fun loadLedger(reset: Boolean): Job = viewModelScope.launch {
        val current = mutableState.value.ledger
        mutableState.update { it.copy(ledger = it.ledger.copy(isLoading = true, error = null)) }
        // Results are applied onto the ledger snapshot taken before the request.
        if (current.filter == LedgerFilter.RECHARGE) {
            // The cursor is stored as a string and converted back to Long for recharge orders; a
            // reset always sends null.
            when (val result = repository.rechargeOrders(if (reset) null else current.nextCursor?.toLongOrNull())) {
                is ApiResult.Failure -> ledgerFailure(result)
                is ApiResult.Success -> mutableState.update {
                    // Recharge pages always clear the expanded row and recharge detail, even when
                    // appending, and leave the ledger items list empty.
                    it.copy(ledger = current.copy(
                        items = emptyList(),
                        rechargeOrders = if (reset) result.data.orders else current.rechargeOrders + result.data.orders,
                        nextCursor = result.data.nextCursor?.toString(),
                        expandedLedgerId = null,
                        rechargeDetailOrderId = null,
                        rechargeDetail = null,
                        isLoading = false,
                        error = null,
                    ))
                }
            }
        } else {
            when (val result = repository.ledger(if (reset) null else current.nextCursor, current.filter.rawType)) {
                is ApiResult.Failure -> ledgerFailure(result)
                is ApiResult.Success -> mutableState.update {
                    it.copy(ledger = current.copy(
                        items = if (reset) result.data.ledgerItems else current.items + result.data.ledgerItems,
                        rechargeOrders = emptyList(),
                        nextCursor = result.data.nextCursor,
                        expandedLedgerId = if (reset) null else current.expandedLedgerId,
                        rechargeDetailOrderId = if (reset) null else current.rechargeDetailOrderId,
                        rechargeDetail = if (reset) null else current.rechargeDetail,
                        isLoading = false,
                        error = null,
                    ))
                }
            }
        }
    }

    private fun toggleLedgerItem(action: LedgerScreenAction.ToggleItem) {
        val currentId = mutableState.value.ledger.expandedLedgerId
        // Toggling the already-expanded row collapses it; any other row replaces the previous
        // expansion.
        val expanded = currentId != action.ledgerId
        mutableState.update {
            it.copy(ledger = it.ledger.copy(
                expandedLedgerId = if (expanded) action.ledgerId else null,
                rechargeDetailOrderId = if (expanded) action.rechargeOrderId else null,
                rechargeDetail = null,
                error = null,
            ))
        }
        // Detail is fetched only on expand, and only after the state update has cleared any
        // previous detail.
        action.rechargeOrderId?.takeIf { expanded }?.let(::loadRechargeDetail)
    }

    private fun submitSafetyAction(): Job = viewModelScope.launch {
        val current = mutableState.value.safety
        // With no target user, nothing is submitted and isSubmitting is never set.
        val targetUserId = current.targetUserId ?: return@launch
        mutableState.update { it.copy(safety = it.safety.copy(isSubmitting = true, error = null)) }
        if (current.actionType == "unblock") {
            when (val result = repository.unblock(targetUserId, current.confirmationToken)) {
                is ApiResult.Failure -> safetyFailure(result)
                is ApiResult.Success -> mutableState.update {
                    it.copy(safety = it.safety.copy(localTerminalState = "unblock_completed", isSubmitting = false))
                }
            }
            // Without this return, an unblock would fall through into the generic safety action.
            return@launch
        }
        // Every action except unblock first obtains an actionRequestId, which the follow-up block
        // or report call must carry.
        when (val action = repository.safetyAction(targetUserId, current.conversationId, current.actionType, current.reasonCode)) {
            is ApiResult.Failure -> safetyFailure(action)
            is ApiResult.Success -> if (current.actionType != "block") {
                // Evidence IDs come from free text: blanks and non-numeric entries are dropped,
                // duplicates removed, and at most 100 are kept in first-seen order, so " 5, x,5,7"
                // gives [5, 7].
                val evidence = current.evidenceMessageIds.split(',').mapNotNull { it.trim().toLongOrNull() }.distinct().take(100)
                when (val report = repository.report(targetUserId, current.conversationId, action.data.actionRequestId, current.reasonCode, evidence, current.description, current.callSessionId)) {
                    is ApiResult.Failure -> safetyFailure(report)
                    is ApiResult.Success -> mutableState.update {
                        it.copy(
                            safety = it.safety.copy(pendingReportId = report.data.reportId, localTerminalState = "report_submitted", isSubmitting = false),
                        )
                    }
                }
            } else when (val block = repository.block(targetUserId, action.data.actionRequestId)) {
                is ApiResult.Failure -> safetyFailure(block)
                is ApiResult.Success -> mutableState.update {
                    it.copy(safety = it.safety.copy(localTerminalState = "block_completed", isSubmitting = false))
                }
            }
        }
    }

}
