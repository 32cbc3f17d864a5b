package app.feature.matching

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.MatchingRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MatchingCoordinator(
    application: Application,
    private val repository: MatchingRepository,
) : AndroidViewModel(application) {

    private val mutableState = MutableStateFlow(MatchingUiState())
    private var heartbeatJob: Job? = null

    private fun refreshPresence(startPolling: Boolean) {
        viewModelScope.launch {
            mutableState.update {
                it.copy(femaleHome = it.femaleHome.copy(isPresencePending = true, errorMessage = null))
            }
            when (val result = repository.presence()) {
                is ApiResult.Failure -> handleFailure(result) { error ->
                    mutableState.update {
                        it.copy(femaleHome = it.femaleHome.copy(isPresencePending = false, errorMessage = error))
                    }
                }
                is ApiResult.Success -> {
                    val data = result.data
                    mutableState.update {
                        it.copy(
                            femaleHome = it.femaleHome.copy(
                                presenceStatus = data.presenceStatus,
                                presenceVersion = data.presenceVersion,
                                activeConversationId = data.activeConversationId,
                                restrictionStatus = data.restrictionStatus,
                                isPresencePending = false,
                            ),
                        )
                    }
                    // This runs after the state update because scheduling reads the new status.
                    scheduleHeartbeatIfNeeded()
                    if (startPolling) startFemalePolling()
                }
            }
        }
    }

    private fun enableAvailability() {
        viewModelScope.launch {
            mutableState.update {
                it.copy(femaleHome = it.femaleHome.copy(isPresencePending = true, errorMessage = null))
            }
            val enableResult = repository.enablePresence()
            val enableData = when (enableResult) {
                is ApiResult.Failure -> {
                    handleFailure(enableResult) { error ->
                        mutableState.update { it.copy(femaleHome = it.femaleHome.copy(isPresencePending = false, errorMessage = error)) }
                    }
                    return@launch
                }
                is ApiResult.Success -> enableResult.data
            }
            // The second call must carry the version returned by enablePresence. If enabling
            // fails, the return above means it is never made.
            when (val heartbeatResult = repository.setPresenceAvailable(enableData.presenceVersion)) {
                is ApiResult.Failure -> handleFailure(heartbeatResult) { error ->
                    mutableState.update { it.copy(femaleHome = it.femaleHome.copy(isPresencePending = false, errorMessage = error)) }
                }
                is ApiResult.Success -> {
                    val data = heartbeatResult.data
                    mutableState.update {
                        it.copy(
                            femaleHome = it.femaleHome.copy(
                                presenceStatus = data.presenceStatus,
                                presenceVersion = data.presenceVersion,
                                heartbeatDueAt = data.heartbeatDueAt,
                                isPresencePending = false,
                            ),
                        )
                    }
                    scheduleHeartbeatIfNeeded()
                    startFemalePolling()
                }
            }
        }
    }

    private fun heartbeat() {
        // The state is read once before launching, so the request carries the presenceVersion from
        // the moment of the call, not from when it is sent.
        val currentHome = mutableState.value.femaleHome
        if (currentHome.presenceStatus != "online_available") return
        viewModelScope.launch {
            when (val result = repository.heartbeat(currentHome.presenceVersion)) {
                is ApiResult.Failure -> {
                    handleFailure(result) { error ->
                        mutableState.update {
                            it.copy(femaleHome = it.femaleHome.copy(errorMessage = error))
                        }
                    }
                    // A version conflict means the local presenceVersion is stale. Refreshing
                    // reloads it and restarts the heartbeat loop, but leaves polling as it is.
                    if (result.errorCode == "PRESENCE_VERSION_CONFLICT") refreshPresence(startPolling = false)
                }
                is ApiResult.Success -> {
                    val data = result.data
                    mutableState.update {
                        it.copy(
                            femaleHome = it.femaleHome.copy(
                                presenceStatus = data.presenceStatus,
                                presenceVersion = data.presenceVersion,
                                heartbeatDueAt = data.nextHeartbeatAt,
                                errorMessage = null,
                            ),
                        )
                    }
                }
            }
        }
    }

    private fun disableAvailability() {
        viewModelScope.launch {
            // The heartbeat is stopped before the disable request, so no heartbeat goes out while
            // it is pending. If disabling fails, the heartbeat stays stopped.
            heartbeatJob?.cancel()
            when (val result = repository.disablePresence(reason = "user_toggle_off")) {
                is ApiResult.Failure -> handleFailure(result) { error ->
                    mutableState.update {
                        it.copy(femaleHome = it.femaleHome.copy(errorMessage = error))
                    }
                }
                is ApiResult.Success -> mutableState.update {
                    // A pending offer and the heartbeat deadline mean nothing once the user is no
                    // longer available, so both are cleared.
                    it.copy(
                        femaleHome = it.femaleHome.copy(
                            presenceStatus = result.data.presenceStatus,
                            presenceVersion = result.data.presenceVersion,
                            heartbeatDueAt = null,
                        ),
                        incomingOffer = null,
                    )
                }
            }
        }
    }

    private fun scheduleHeartbeatIfNeeded() {
        // Cancelling first keeps at most one heartbeat loop running, however often this is called.
        heartbeatJob?.cancel()
        // The status is read from state, so callers must update state before calling this.
        val status = mutableState.value.femaleHome.presenceStatus
        if (status != "online_available") return
        // Sends a heartbeat every 45 seconds for as long as the user stays available.
        heartbeatJob = viewModelScope.launch {
            while (isActive) {
                delay(45_000)
                // Status can change during the 45-second wait, so it is checked again before each
                // send. The loop ends once the user is no longer available.
                if (mutableState.value.femaleHome.presenceStatus != "online_available") break
                // heartbeat() launches its own coroutine, so the loop does not wait for the
                // response. Cancelling heartbeatJob does not stop a request already in flight.
                heartbeat()
            }
        }
    }

}
