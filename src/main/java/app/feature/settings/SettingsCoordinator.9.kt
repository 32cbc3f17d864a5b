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
    private val repository = WalletSafetyRepository(application)
    private val mutableState = MutableStateFlow(SettingsCoordinatorUiState())

    private fun submitBillingSupplement() = viewModelScope.launch {
        // The snapshot is taken at launch. The text sent is what was typed then, yet success still
        // clears supplementContent, even if it was edited during the request.
        val support = mutableState.value.support
        // With no resolvable ticket or blank content, nothing changes and supplementSubmitting
        // stays unset.
        val ticketId = selectedSupportTicketId() ?: return@launch
        if (support.supplementContent.isBlank()) return@launch
        mutableState.update { it.copy(support = it.support.copy(supplementSubmitting = true, error = null)) }
        when (val result = repository.submitBillingSupplement(ticketId, support.supplementContent)) {
            is ApiResult.Failure -> supportFailure(result)
            is ApiResult.Success -> mutableState.update { state ->
                val tickets = state.support.tickets.map {
                    // The ticket list gets the same changes as the selected ticket so both views
                    // agree. Setting canSupplement to false prevents a second supplement for this
                    // ticket.
                    if (it.ticketId == ticketId) it.copy(
                        displayStatus = result.data.displayStatus,
                        canSupplement = false,
                        requiredMaterials = emptyList(),
                        supplementDueAt = null
                    ) else it
                }
                state.copy(
                    support = state.support.copy(
                        page = "supplemented",
                        supplementSubmitting = false,
                        tickets = tickets,
                        // Only the ticket that was supplemented stays selected
                        selectedTicket = state.support.selectedTicket?.let { ticket ->
                            if (ticket.ticketId == ticketId) ticket.copy(
                                displayStatus = result.data.displayStatus,
                                canSupplement = false,
                                requiredMaterials = emptyList(),
                                supplementDueAt = null
                            ) else null
                        },
                        supplementContent = "",
                        error = null
                    )
                )
            }
        }
    }

    // Prefers the selected ticket, then the selected item's active ticket, then the support state's ticket id
    private fun selectedSupportTicketId(): Long? {
        val support = mutableState.value.support
        return support.selectedTicket?.ticketId ?: support.selectedItem?.activeTicketId ?: support.ticketId
    }

    private fun retrySupportPage() {
        when (mutableState.value.support.page) {
            "records" -> loadSupportItems(reset = true)
            "tickets", "ticket_detail", "supplement" -> loadSupportTickets(reset = true, openScreen = mutableState.value.support.page == "tickets")
            else -> mutableState.update { it.copy(support = it.support.copy(error = null)) }
        }
    }

    private fun backFromSupport() {
        val support = mutableState.value.support
        when (support.page) {
            "home" -> mutableState.update { it.copy(currentRoute = it.returnRoute) }
            "issues" -> mutableState.update { it.copy(support = it.support.copy(page = "home", error = null)) }
            "records" -> mutableState.update { it.copy(support = it.support.copy(page = "issues", error = null)) }
            "existing_ticket" -> mutableState.update { it.copy(support = it.support.copy(page = "records", error = null)) }
            "diagnosis" -> mutableState.update { it.copy(support = it.support.copy(page = "records", error = null)) }
            "form" -> mutableState.update { it.copy(support = it.support.copy(page = "diagnosis", error = null)) }
            "submitted" -> mutableState.update { it.copy(support = it.support.copy(page = "home", error = null)) }
            "tickets" -> mutableState.update { it.copy(support = it.support.copy(page = "home", error = null)) }
            "ticket_detail" -> mutableState.update { it.copy(support = it.support.copy(page = "tickets", error = null)) }
            "supplement" -> mutableState.update { it.copy(support = it.support.copy(page = if (it.support.selectedTicket != null) "ticket_detail" else "existing_ticket", error = null)) }
            "supplemented" -> loadSupportTickets(reset = true, openScreen = true)
            else -> mutableState.update { it.copy(currentRoute = it.returnRoute) }
        }
    }

    // Maps raw backend ticket statuses to the statuses shown to the user
    private fun safeTicketStatus(raw: String): String = when (raw) {
        "submitted" -> "received"
        "under_review", "reviewed" -> "processing"
        "awaiting_evidence" -> "needs_supplement"
        "rejected" -> "completed_no_adjustment"
        "closed" -> "completed"
        else -> "processing"
    }

    private fun loadBlockedUsers(reset: Boolean) = viewModelScope.launch {
        val state = mutableState.value.blockedUsers
        // The elvis binds inside the else branch. A reset always starts from a null cursor, while
        // a later page with no nextCursor returns before loading, so paging stops once the end is
        // reached.
        val cursor = if (reset) null else state.nextCursor ?: return@launch
        // A reset clears feedback; loading a further page keeps it.
        mutableState.update { it.copy(blockedUsers = it.blockedUsers.copy(loading = true, feedback = if (reset) null else it.blockedUsers.feedback, error = null)) }
        when (val result = repository.blockedUsers(cursor)) {
            is ApiResult.Failure -> blockedUsersFailure(result)
            is ApiResult.Success -> mutableState.update { current ->
                val items = if (reset) result.data.items else {
                    val listed = current.blockedUsers.items + result.data.items
                    // Pages can overlap, so entries are de-duplicated by targetUserId. The first
                    // occurrence wins, so an entry already listed is kept over its repeat from the
                    // new page.
                    listed.distinctBy { it.targetUserId }
                }
                current.copy(blockedUsers = current.blockedUsers.copy(loading = false, items = items, nextCursor = result.data.nextCursor, error = null))
            }
        }
    }

}
