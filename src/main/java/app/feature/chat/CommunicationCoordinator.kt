package app.feature.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.AdmissionRepository
import app.core.network.ApiClient
import app.core.network.CallQuoteData
import app.core.network.CallViewData
import app.core.network.CommunicationRepository
import app.core.network.SecureTokenStore
import app.core.ui.PresentedError
import app.feature.call.CallBackgroundConnection
import app.feature.call.CallContinuationGuard
import app.feature.call.DailyCallNotificationPrompt
import app.feature.call.ManagedCallAdapter
import app.feature.call.TencentManagedCallAdapter
import app.feature.call.VideoSnapshotSamplingMode
import app.feature.call.VideoSnapshotSchedulePolicy
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class CommunicationCoordinator(
    application: Application,
) : AndroidViewModel(application) {

    companion object {
        @Deprecated("Managed sessions use adapter-owned synchronization; REST must not request chat data.")
        const val REST_POLL_INTERVAL_MILLIS = 3000L

        val TERMINAL_CALL_STATUSES = setOf(
            "ended",
            "rejected",
            "no_answer",
            "canceled",
            "connect_failed",
            "risk_terminated",
        )

        val SESSION_ERRORS = setOf(
            "AUTHENTICATION_REQUIRED",
            "INVALID_TOKEN",
            "SESSION_EXPIRED",
            "SESSION_REVOKED",
            "TOKEN_DEVICE_MISMATCH",
        )
    }
    private val tokenStore = SecureTokenStore(application.applicationContext)
    private val repository = CommunicationRepository.create(application.applicationContext, tokenStore)
    private val profileRepository = AdmissionRepository(ApiClient.create(application.applicationContext, tokenStore))
    private val consumedImmediateSnapshotTokens = mutableSetOf<String>()
    private val immediateSnapshotJobs = mutableMapOf<String, Job>()
    private val reportEndJobs = mutableListOf<Job>()
    private val reportedCallEndRequests = mutableSetOf<String>()
    private val chatAdapter: ManagedChatAdapter = RestPollingManagedChatAdapter()
    private val callAdapter: ManagedCallAdapter = TencentManagedCallAdapter(application.applicationContext)
    private val _uiState = MutableStateFlow(CommunicationUiState())
    private var callPollingJob: Job? = null
    private var avatarLoadJob: Job? = null
    private var avatarLoadGeneration = 0L
    private var managedSessionJob: Job? = null
    private var lastAcknowledgedMessageId: Long? = null
    private var activeCallView: CallViewData? = null
    private var callReadFailure: Pair<Long, PresentedError>? = null
    private var displayTickerJob: Job? = null
    private var incomingAlertLookupCallId: Long? = null
    private var incomingAlertLookupEpoch = 0L
    private var incomingAlertWatchCallId: Long? = null
    private var incomingAlertWatchJob: Job? = null
    private var incomingCallReturnSnapshot: IncomingCallReturnSnapshot? = null
    private var preparationHeartbeat: Job? = null
    private var continuationRequestBusy = false
    private var continuationEpoch = 0L
    private var videoSnapshotSamplingMode = VideoSnapshotSamplingMode.NORMAL
    private val videoSnapshotSchedulePolicy = VideoSnapshotSchedulePolicy()
    private var videoSnapshotJob: Job? = null
    private var videoSnapshotCallId: Long? = null
    private var videoSnapshotGeneration = 0L
    private val videoSnapshotMutex = Mutex()
    private val preparedCallIds = mutableSetOf<Long>()
    private val backgroundConnection = CallBackgroundConnection()
    private val joinOwnership = backgroundConnection.ownership
    private val endingCallIds = mutableSetOf<Long>()
    private val cleaningCallIds = mutableSetOf<Long>()
    private val continuation = CallContinuationGuard()
    private val dailyNotificationPrompt = DailyCallNotificationPrompt(application.applicationContext)

    private var retainedQuote: CallQuoteData? = null
    private var retainedPromptDay: String? = null

    val uiState: StateFlow<CommunicationUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // Media updates are dropped when nothing is displayed or when the update belongs to a
            // different call.
            callAdapter.mediaState.collect { state ->
                val display = _uiState.value.callDisplay?.takeIf { it.callId == state.callId }
                    ?: return@collect
                // A running ring countdown keeps its own label instead of the adapter's status text.
                val ringDeadline = _uiState.value.ringingDeadline
                // Both conditions must hold: the phase is an outgoing ring and the normalized
                // status is "ringing".
                val ringing = display.phase == UserCallPhase.RINGING_OUTGOING
                    && display.normalizedStatus == "ringing"
                val preserveRingLabel = ringDeadline != null && ringing
                // Failure outranks interruption, and an adapter PREPARING phase never replaces the
                // displayed phase. While an outgoing ring countdown is running, the displayed
                // phase stays as it is.
                val phase = when {
                    state.failed -> UserCallPhase.FAILED_RECOVERABLE
                    state.interrupted -> UserCallPhase.INTERRUPTED
                    !preserveRingLabel -> state.phase.takeIf {
                        it != UserCallPhase.PREPARING
                    } ?: display.phase
                    else -> display.phase
                }
                // The adapter's status text is shown only when the phase changes. Otherwise the
                // displayed text stays, so a ring countdown label is not overwritten. Device
                // toggles and canOperate always follow the adapter.
                _uiState.update {
                    it.copy(
                        callDisplay = display.copy(
                            phase = phase,
                            statusText = if (phase == display.phase) display.statusText else state.statusText,
                            microphoneEnabled = state.microphoneEnabled,
                            cameraEnabled = state.cameraEnabled,
                            speakerEnabled = state.speakerEnabled,
                            canOperate = state.canOperate,
                        ),
                    )
                }
            }
        }
        viewModelScope.launch {
            chatAdapter.incomingCallSignals.collect { handleIncomingCall(it) }
        }
        viewModelScope.launch { chatAdapter.messageCreatedSignals.collect { handleMessageCreatedSignal(it) } }
        viewModelScope.launch { chatAdapter.conversationEndedSignals.collect { handleConversationEndedSignal(it) } }
    }

    fun synchronizeAuthorizedRole(role: String) {
        // Unknown roles and the current role are ignored. Only a real role change resets anything.
        if (role !in setOf("male", "female") || _uiState.value.role == role) return
        avatarLoadJob?.cancel()
        // The generation is bumped along with the cancel so that avatar work from the previous
        // role can be told apart.
        avatarLoadGeneration += 1L
        stopCallForSessionLoss()
        stopCallJobs()
        lastAcknowledgedMessageId = null
        incomingCallReturnSnapshot = null
        // The whole state is replaced rather than copied, so everything except the new role is
        // discarded.
        _uiState.value = CommunicationUiState(role = role)
    }

    fun syncManagedCommunicationSession(enabled: Boolean) {
        // Each call cancels the previous start or stop job, so only the latest toggle runs. Both
        // adapters receive this job's coroutine context.
        managedSessionJob?.cancel()
        managedSessionJob = viewModelScope.launch {
            if (enabled) {
                chatAdapter.start(coroutineContext)
                callAdapter.startBackgroundReceiver(coroutineContext)
            } else {
                // Stopping runs in reverse order of starting: the call receiver stops first, then
                // chat.
                callAdapter.stopBackgroundReceiver()
                chatAdapter.stop()
            }
        }
    }

    fun openConversationList(role: String) {
        // Call jobs stop before the route switches to the conversation list.
        stopCallJobs()
        _uiState.update {
            it.copy(
                applicationAvailable = true,
                role = role,
                route = CommunicationRoute.CONVERSATIONS,
                conversations = it.conversations.copy(
                    role = role,
                    providerMode = chatAdapter.providerMode,
                    providerNotice = chatAdapter.boundaryNotice,
                    error = null,
                ),
                rechargeLoading = false,
            )
        }
        viewModelScope.launch {
            // The token read finishes in this coroutine before conversations load.
            tokenStore.read()
            loadConversations()
        }
    }

}
