package app.feature.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.WalletSafetyRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsCoordinator(application: Application) : AndroidViewModel(application) {
    private val repository = WalletSafetyRepository(application.applicationContext)
    internal val mutableState = MutableStateFlow(SettingsCoordinatorUiState())

    /**
     * Clears the previous result and error first so the old order's detail never shows while this
     * one is loading.
     */
    private fun loadRechargeDetail(orderId: Long) = viewModelScope.launch {
        mutableState.update {
            it.copy(
                ledger = it.ledger.copy(selectedOrderId = orderId, result = null, loading = true, errorMessage = null)
            )
        }
        when (val result = repository.rechargeResult(orderId)) {
            is ApiResult.Failure -> ledgerFailure(result)
            is ApiResult.Success -> mutableState.update {
                it.copy(
                    ledger = it.ledger.copy(selectedOrderId = orderId, result = result.data, loading = false)
                )
            }
        }
    }

    internal fun loadSupportItems(reset: Boolean) = viewModelScope.launch {
        val current = mutableState.value.support
        // The elvis applies only to the else branch: without reset and with no next cursor, the
        // list is complete and nothing is requested or marked loading.
        val cursor = if (reset) null else current.itemNextCursor ?: return@launch
        mutableState.update {
            it.copy(
                support = it.support.copy(loading = true, errorMessage = null)
            )
        }
        // Uses the issue type read before the request, so the page is fetched for the filter that
        // was active when paging started.
        when (val result = repository.billingItems(current.issueType, cursor = cursor)) {
            is ApiResult.Failure -> supportFailure(result)
            is ApiResult.Success -> mutableState.update {
                // A reset replaces the list. Otherwise the new page is appended, and distinctBy
                // keeps the first (earlier) copy of any repeated referenceId.
                val combined = if (reset) result.data.items else it.support.items + result.data.items

                // Deduplicate by stable referenceId.
                val deduped = combined.distinctBy { item -> item.referenceId }

                // Move the preferred item to the front; the stable sort keeps the rest in order.
                val ordered = it.support.preferredReferenceId
                    ?.let { preferredReferenceId ->
                        deduped.sortedByDescending { item -> item.referenceId == preferredReferenceId }
                    }
                    ?: deduped

                it.copy(
                    support = it.support.copy(
                        items = ordered,
                        itemNextCursor = result.data.nextCursor,
                        loading = false,
                        errorMessage = null
                    )
                )
            }
        }
    }

    private fun loadSupportTickets(reset: Boolean, openScreen: Boolean) = viewModelScope.launch {
        val current = mutableState.value.support
        // As with items, a missing cursor without reset means there are no more pages to fetch.
        val cursor = if (reset) null else current.ticketNextCursor ?: return@launch
        mutableState.update {
            it.copy(
                support = it.support.copy(
                    page = if (openScreen) "tickets" else it.support.page,
                    loading = true,
                    errorMessage = null
                )
            )
        }
        when (val result = repository.billingTickets(cursor)) {
            is ApiResult.Failure -> supportFailure(result)
            is ApiResult.Success -> mutableState.update {
                // A reset page is taken as returned, with no deduplication.
                val tickets = if (reset) {
                    result.data.items
                } else {
                    // Deduplicate appended pages by stable ticketId.
                    (it.support.tickets + result.data.items).distinctBy { item -> item.ticketId }
                }

                it.copy(
                    support = it.support.copy(
                        tickets = tickets,
                        ticketNextCursor = result.data.nextCursor,
                        loading = false,
                        errorMessage = null
                    )
                )
            }
        }
    }

    private fun createTicket() = viewModelScope.launch {
        val current = mutableState.value.support
        // Without a selected item no ticket is created and the loading state is left unchanged.
        val item = current.selectedItem ?: return@launch
        // At most one of these ids is set, chosen by issue type. Any other issue type sends both
        // as null.
        val rechargeOrderId = if (current.issueType == "recharge_dispute") item.referenceId else null
        val callSessionId = if (current.issueType == "call_billing_dispute") item.referenceId else null
        mutableState.update {
            it.copy(
                support = it.support.copy(loading = true, errorMessage = null)
            )
        }
        when (val result = repository.createTicket(
            issueType = current.issueType,
            rechargeOrderId = rechargeOrderId,
            callSessionId = callSessionId,
            description = current.description
        )) {
            is ApiResult.Failure -> supportFailure(result)
            is ApiResult.Success -> mutableState.update {
                it.copy(
                    support = it.support.copy(
                        page = "submitted",
                        submittedTicketId = result.data.ticketId,
                        submittedStatus = result.data.ticketStatus,
                        submittedStatusLabel = safeTicketStatus(result.data.ticketStatus),
                        loading = false,
                        errorMessage = null
                    )
                )
            }
        }
    }

}
