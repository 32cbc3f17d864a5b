/*
 * Drives the chat and call screens from one CommunicationUiState: screen actions and adapter
 * signals collected in init launch repository requests in viewModelScope and merge the results
 * back with copy. Starting or accepting a call runs a token-keyed continuation through CHECKING,
 * WAITING_MEDIA, STARTING_SERVICE, CHECKING, optionally PROMPT and SETTINGS, then RESUMING and,
 * for outgoing calls, DISPATCHING, rechecking the token after its awaits. Call views then pass
 * through applyCallView, which routes to the voice, video, result or chat screen and starts
 * joining, the display ticker and video snapshot moderation. Generation and epoch counters discard
 * stale results, and session error codes tear down call work.
 */
package app.feature.chat

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.AdmissionRepository
import app.core.network.ApiClient
import app.core.network.ApiResult
import app.core.network.CallQuoteData
import app.core.network.CallViewData
import app.core.network.CommunicationRepository
import app.core.network.ConversationListItemData
import app.core.network.ConversationTimelineItemData
import app.core.network.SecureTokenStore
import app.core.ui.GlobalErrorPresenter
import app.core.ui.PresentedError
import app.feature.call.AppVisibilityRegistry
import app.feature.call.CallBackgroundConnection
import app.feature.call.CallConfirmScreenAction
import app.feature.call.CallConfirmUiState
import app.feature.call.CallConnectionTrace
import app.feature.call.CallContinuationGuard
import app.feature.call.CallContinuationPhase
import app.feature.call.CallForegroundLease
import app.feature.call.CallForegroundService
import app.feature.call.CallMediaPhase
import app.feature.call.CallMediaPreparationUiState
import app.feature.call.CallNotificationAccess
import app.feature.call.CallNotificationGuidanceUiState
import app.feature.call.CallResultScreenAction
import app.feature.call.CallResultUiState
import app.feature.call.CallServicePhase
import app.feature.call.DailyCallNotificationPrompt
import app.feature.call.IncomingCallNotificationCenter
import app.feature.call.IncomingCallScreenAction
import app.feature.call.IncomingCallUiState
import app.feature.call.ManagedCallAdapter
import app.feature.call.TencentManagedCallAdapter
import app.feature.call.VideoCallScreenAction
import app.feature.call.VideoSnapshotSamplingMode
import app.feature.call.VideoSnapshotSchedulePolicy
import app.feature.call.VoiceCallScreenAction
import app.feature.call.readCallNotificationAccess
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Pause between renewPreparation requests in the preparation heartbeat. The delay comes after each
 * request, so the first renewal is sent at once and later ones follow about every 20 s, plus the
 * time each request takes.
 */
private const val PREP_RENEWAL_INTERVAL_MS = 20_000L

/**
 * viewModelScope runs on the main dispatcher, so the coroutines launched here only interleave at
 * suspension points. That is why the plain sets, maps and counters below can be read, checked and
 * written in sequence between awaits, and why the code rechecks tokens, epochs and generations
 * after every suspending call.
 */
class CommunicationCoordinator(
    application: Application,
) : AndroidViewModel(application) {

    companion object {
        @Deprecated("Managed sessions use adapter-owned synchronization; REST must not request chat data.")
        const val REST_POLL_INTERVAL_MILLIS = 3000L

        /**
         * A call view whose status is in this set is never kept as activeCallView. applyCallView
         * treats it as the end of the call: it stops call jobs, finishes the call locally and
         * routes to the call result or chat screen.
         */
        val TERMINAL_CALL_STATUSES = setOf(
            "ended",
            "rejected",
            "no_answer",
            "canceled",
            "connect_failed",
            "risk_terminated",
        )

        /**
         * Error codes that mean the login session is gone. handleFailure reacts to them by
         * stopping all call work and setting sessionExpired; the avatar, heartbeat, alert watch
         * and snapshot paths test membership to decide whether a failure is surfaced at all or
         * silently dropped.
         */
        val SESSION_ERRORS = setOf(
            "AUTHENTICATION_REQUIRED",
            "INVALID_TOKEN",
            "SESSION_EXPIRED",
            "SESSION_REVOKED",
            "TOKEN_DEVICE_MISMATCH",
        )
    }

    internal val tokenStore = SecureTokenStore(application.applicationContext)

    /**
     * Shares the same SecureTokenStore instance with the profile client below, so both
     * repositories work from one credential store.
     */
    internal val repository = CommunicationRepository.create(application.applicationContext, tokenStore)

    private val profileRepository = AdmissionRepository(ApiClient.create(application.applicationContext, tokenStore))

    /**
     * Keys of the form callId:token, for example 42:t1 for call 42 and token t1. Adding a key is
     * what starts an immediate capture, so each token triggers at most one capture until
     * stopVideoSnapshotModeration clears the set.
     */
    private val consumedImmediateSnapshotTokens = mutableSetOf<String>()

    /**
     * Immediate capture jobs under the same keys, kept so that a hangup scheduled after a user
     * report can join the capture it waits for.
     */
    private val immediateSnapshotJobs = mutableMapOf<String, Job>()

    /**
     * Pending hangup-after-report jobs. Finished jobs are pruned before each new one is added, and
     * all of them are cancelled when snapshot moderation stops.
     */
    private val reportEndJobs = mutableListOf<Job>()

    /**
     * Keys that already scheduled a hangup, so repeating a report with the same token schedules
     * only one hangup.
     */
    private val reportedCallEndRequests = mutableSetOf<String>()

    internal val chatAdapter: ManagedChatAdapter = RestPollingManagedChatAdapter()

    internal val callAdapter: ManagedCallAdapter = TencentManagedCallAdapter(application.applicationContext)

    /**
     * Single source of all screen state. Writers use update or compareAndSet, which retry on a
     * concurrent change instead of overwriting it, and most writes copy only the screen section
     * they own.
     */
    internal val mutableState = MutableStateFlow(CommunicationUiState())

    private var callPollingJob: Job? = null

    private var avatarLoadJob: Job? = null

    /**
     * Incremented whenever an avatar load starts or is abandoned (role change, session loss,
     * leaving to home, clearing). isStillCurrent compares a load's captured value with it, so
     * results of a superseded load are dropped even if its request was already done.
     */
    private var avatarLoadGeneration = 0L

    private var managedSessionJob: Job? = null

    /**
     * Set only after a successful read acknowledgement and reset when a chat opens or the role
     * changes, so the newest incoming message of a newly opened chat is acknowledged again.
     */
    private var lastAcknowledgedMessageId: Long? = null

    /**
     * Last non-terminal call view applied. It becomes null on a terminal status or in
     * finishLocalCall; the join condition, snapshot checks and service-loss handling compare call
     * ids against it.
     */
    internal var activeCallView: CallViewData? = null

    /**
     * Call id and presented error of the last failed refreshCall. A later successful view for the
     * same call removes exactly that error from the screens that still show it.
     */
    internal var callReadFailure: Pair<Long, PresentedError>? = null

    private var displayTickerJob: Job? = null

    /**
     * Call id of the incoming-call lookup in flight; together with the epoch below it lets
     * stopIncomingCallAlert invalidate only the lookup for the same call.
     */
    private var incomingAlertLookupCallId: Long? = null

    /**
     * Incremented for each new lookup and whenever alerts for the looked-up call stop. A lookup
     * result whose captured epoch no longer matches is discarded.
     */
    private var incomingAlertLookupEpoch = 0L

    private var incomingAlertWatchCallId: Long? = null

    private var incomingAlertWatchJob: Job? = null

    /**
     * Where to return when an incoming call ends without being taken: the route and active flag at
     * the moment the call arrived, and whether it arrived while the app was in the background.
     */
    private var incomingCallReturnSnapshot: IncomingCallReturnSnapshot? = null

    private var preparationHeartbeat: Job? = null

    /**
     * True from the start of beginCallContinuation until its coroutine ends for the same epoch.
     * While set it blocks a second continuation, leaving the confirm screen, new incoming-call
     * lookups and the ringing watch.
     */
    private var continuationRequestBusy = false

    /**
     * Bumped by Reject and by session loss. A continuation coroutine that sees a different epoch
     * gives up, and its finally block then leaves continuationRequestBusy alone because the
     * bumping code already reset it.
     */
    private var continuationEpoch = 0L

    internal var videoSnapshotSamplingMode = VideoSnapshotSamplingMode.NORMAL

    internal val videoSnapshotSchedulePolicy = VideoSnapshotSchedulePolicy()

    internal var videoSnapshotJob: Job? = null

    internal var videoSnapshotCallId: Long? = null

    /**
     * Incremented by stopVideoSnapshotModeration. Every capture step and scheduled hangup compares
     * its captured value, so work started for an earlier moderation run stops as soon as
     * moderation is reset.
     */
    internal var videoSnapshotGeneration = 0L

    /**
     * Serializes captures, so the periodic sampling loop and immediate report captures never
     * capture or upload at the same time.
     */
    private val videoSnapshotMutex = Mutex()

    /**
     * finishLocalCall removes a call from this set; video snapshot work requires membership, and
     * applyCallView treats a member as an in-call screen even before an accepted status arrives.
     */
    internal val preparedCallIds = mutableSetOf<Long>()

    private val backgroundConnection = CallBackgroundConnection()

    /**
     * Lease on the call currently being joined in the background; it is released by call id and
     * generation whenever that call is hung up or finished locally.
     */
    internal val joinOwnership = backgroundConnection.ownership

    /**
     * Calls with a hangup in flight. hangup adds the id, a failed endCall or a terminal call view
     * removes it, and joining and snapshot work refuse any id found here.
     */
    internal val endingCallIds = mutableSetOf<Long>()

    /**
     * Re-entrance guard for finishLocalCall: an id present here means cleanup is already running
     * for that call.
     */
    private val cleaningCallIds = mutableSetOf<Long>()

    /**
     * Holds at most one current lease with its token, user id and, for accepted incoming calls,
     * the call id; every continuation step checks its token against it.
     */
    private val continuation = CallContinuationGuard()

    private val dailyNotificationPrompt = DailyCallNotificationPrompt(application.applicationContext)

    /**
     * Quote captured when an outgoing continuation begins and read in resumeCallContinuation;
     * clearContinuation drops it together with the prompt day.
     */
    private var retainedQuote: CallQuoteData? = null

    private var retainedPromptDay: String? = null

    val uiState: StateFlow<CommunicationUiState> = mutableState.asStateFlow()

    init {
        // Five collectors run for the view model's lifetime. Incoming-call signals from both the
        // call adapter and the chat adapter go into the same collector type, so a call announced
        // by either source takes the same path.
        viewModelScope.launch { callAdapter.mediaState.collect(CommunicationCoordinatorStateCollector(this@CommunicationCoordinator)) }
        viewModelScope.launch { callAdapter.incomingCallSignals.collect(CommunicationCoordinatorIncomingCallCollector(this@CommunicationCoordinator)) }
        viewModelScope.launch { chatAdapter.incomingCallSignals.collect(CommunicationCoordinatorIncomingCallCollector(this@CommunicationCoordinator)) }
        viewModelScope.launch { chatAdapter.messageCreatedSignals.collect(ManagedMessageCreatedCollector(this@CommunicationCoordinator)) }
        viewModelScope.launch { chatAdapter.conversationEndedSignals.collect(ManagedConversationEndedCollector(this@CommunicationCoordinator)) }
    }

    fun synchronizeAuthorizedRole(role: String) {
        // Only male or female is accepted, and the current role is a no-op, so repeated calls with
        // the same role keep all state.
        if (role !in setOf("male", "female") || mutableState.value.role == role) return
        avatarLoadJob?.cancel()
        avatarLoadGeneration += 1L
        // A real role change tears down any call first, then replaces the whole state, so nothing
        // from the previous role's chat or call screens survives.
        stopCallForSessionLoss()
        stopCallJobs()
        lastAcknowledgedMessageId = null
        incomingCallReturnSnapshot = null
        mutableState.value = CommunicationUiState(role = role)
    }

    fun syncManagedCommunicationSession(enabled: Boolean) {
        // Each call cancels the previous sync job, so only the latest toggle runs.
        managedSessionJob?.cancel()
        managedSessionJob = viewModelScope.launch { syncManagedCommunicationSession(enabled, this@CommunicationCoordinator) }
    }

    fun openConversationList(role: String) {
        // Leaving any call screen for the list stops call polling, the display ticker and snapshot
        // moderation, but does not hang up or leave the call.
        stopCallJobs()
        // The list shows at once with the previously loaded items and the adapter's mode and
        // notice, while the reload below replaces them.
        mutableState.update {
            it.copy(
                active = true,
                role = role,
                route = CommunicationRoute.CONVERSATIONS,
                conversations = it.conversations.copy(
                    role = role,
                    providerMode = chatAdapter.providerMode,
                    boundaryNotice = chatAdapter.boundaryNotice,
                    error = null,
                ),
            )
        }
        // tokenStore.read() runs before the list request in the same coroutine.
        viewModelScope.launch {
            tokenStore.read()
            loadConversations()
        }
    }

    fun openConversation(conversationId: Long, role: String) {
        // The surface turns active with the chat loading and the session flag cleared before the
        // asynchronous lookup, so the screen reflects the new role right away.
        mutableState.update {
            it.copy(
                active = true,
                chat = it.chat.copy(busy = true),
                role = role,
                sessionExpired = false,
            )
        }
        viewModelScope.launch {
            tokenStore.read()
            val items = mutableState.value.conversations.items
            // Prefer the already loaded list; otherwise fetch the list and look it up there.
            val seed = items.firstOrNull { it.conversationId == conversationId } ?: when (
                val loaded = repository.conversations()
            ) {
                is ApiResult.Success -> loaded.data.items.firstOrNull { it.conversationId == conversationId }
                is ApiResult.Failure -> {
                    // On a list failure the screen falls back to the conversation list with the
                    // error; the seed becomes null, so the branch below also reloads the list.
                    handleFailure(loaded) { error ->
                        mutableState.update { state ->
                            state.copy(
                                route = CommunicationRoute.CONVERSATIONS,
                                conversations = state.conversations.copy(
                                    busy = false,
                                    error = error,
                                ),
                            )
                        }
                    }
                    null
                }
            }
            // The conversation is not in the list, or the list could not be fetched: the user goes
            // back to the list and it is reloaded. For example, opening id 42 when the fetched
            // list holds only 7 and 9 ends on the list screen with a fresh load.
            if (seed == null) {
                mutableState.update { state ->
                    state.copy(
                        route = CommunicationRoute.CONVERSATIONS,
                        conversations = state.conversations.copy(
                            boundaryNotice = chatAdapter.boundaryNotice,
                            busy = false,
                        ),
                    )
                }
                loadConversations()
            } else {
                showChat(seed)
                loadMessages()
            }
        }
    }

    fun onConversationListAction(action: ConversationListScreenAction) {
        when (action) {
            is ConversationListScreenAction.OpenConversation -> {
                // Unlike openConversation, only an id already in the loaded list is opened; any
                // other id is ignored without a fetch.
                val selected = mutableState.value.conversations.items.firstOrNull { it.conversationId == action.conversationId }
                if (selected != null) {
                    showChat(selected)
                    loadMessages()
                }
            }
            ConversationListScreenAction.Refresh -> loadConversations()
            ConversationListScreenAction.LoadMore -> loadMoreConversations()
            ConversationListScreenAction.Back -> closeToAuthorizedHome()
        }
    }

    fun onChatAction(action: ChatScreenAction) {
        when (action) {
            is ChatScreenAction.TextChanged -> mutableState.update {
                it.copy(
                    chat = it.chat.copy(composerText = action.value, error = null, infoMessage = null),
                )
            }
            is ChatScreenAction.SendText -> sendText(action.text)
            is ChatScreenAction.Read -> acknowledgeRead(action.messageId, reload = true)
            is ChatScreenAction.StartCall -> openCallConfirm(action.callType)
            ChatScreenAction.LoadEarlier -> loadEarlierMessages()
            ChatScreenAction.Refresh -> loadMessages()
            ChatScreenAction.End -> endConversation()
            ChatScreenAction.SafetyAction -> mutableState.update {
                it.copy(
                    chat = it.chat.copy(infoMessage = "暂时无法打开举报/拉黑，请刷新后重试。"),
                )
            }
            // Going back to the list also reloads it, so conversation previews reflect messages
            // sent in the chat just left.
            ChatScreenAction.Back -> {
                mutableState.update {
                    it.copy(
                        route = CommunicationRoute.CONVERSATIONS,
                    )
                }
                loadConversations()
            }
        }
    }

    fun onCallConfirmAction(action: CallConfirmScreenAction) {
        when (action) {
            is CallConfirmScreenAction.Quote -> requestQuote(action.callType)
            CallConfirmScreenAction.Confirm -> confirmCall()
            CallConfirmScreenAction.Recharge -> mutableState.update {
                it.copy(
                    callConfirm = it.callConfirm.copy(
                        infoMessage = "暂时无法打开充值页，请返回后重试。",
                    ),
                )
            }
            CallConfirmScreenAction.Refresh -> requestQuote(mutableState.value.callConfirm.callType)
            CallConfirmScreenAction.Back -> {
                // Once callId is set the invitation has been sent, so Back hangs the call up
                // instead of returning to the chat.
                val callId = mutableState.value.callConfirm.callId
                // Leaving is ignored while a call continuation is pending.
                if (!continuationRequestBusy && continuation.current == null) {
                    if (callId == null) {
                        mutableState.update {
                            it.copy(
                                route = CommunicationRoute.CHAT,
                            )
                        }
                    } else {
                        hangup(callId)
                    }
                }
            }
        }
    }

    fun onIncomingCallAction(action: IncomingCallScreenAction) {
        // Accept and Reject stop the ringing alert and notification before their requests run;
        // Refresh and Recharge leave the alert alone.
        val latestCallId = mutableState.value.incomingCall.callId
        if (latestCallId != null && (
                action == IncomingCallScreenAction.Accept ||
                    action == IncomingCallScreenAction.Reject
            )
        ) {
            stopIncomingCallAlert(latestCallId)
        }
        when (action) {
            IncomingCallScreenAction.Accept -> beginCallContinuation(incoming = true)
            IncomingCallScreenAction.Reject -> {
                // Bumping the epoch makes a pending accept coroutine give up, and any lease it
                // already took is cleared before the reject request goes out.
                continuationEpoch += 1
                continuationRequestBusy = false
                continuation.current?.let { previousLease ->
                    previousLease.token?.let { clearContinuation(it) }
                }
                respondIncomingCall("reject")
            }
            IncomingCallScreenAction.Recharge -> Unit
            IncomingCallScreenAction.Refresh -> latestCallId?.let { openIncomingCall(it, false) }
        }
    }

    fun onVoiceCallAction(action: VoiceCallScreenAction) {
        // Without a voice call id every action is ignored. For Mute and Speaker the foreground
        // service is asked first; only when it does not accept the request are the adapter and the
        // screen updated directly, otherwise the change comes back through onSystemCallAudioState.
        val callId = mutableState.value.voiceCall.callId ?: return
        when (action) {
            is VoiceCallScreenAction.PermissionsResult ->
                if (action.granted) {
                    viewModelScope.launch { prepareManagedCall(callId, "audio") }
                }
                else updateMediaPermissionError(callId, "audio")
            is VoiceCallScreenAction.Mute ->
                if (!CallForegroundService.requestSystemMute(callId, action.muted)) {
                    callAdapter.setMuted(callId, action.muted)
                    mutableState.update {
                        it.copy(
                            voiceCall = it.voiceCall.copy(muted = action.muted),
                        )
                    }
                }
            is VoiceCallScreenAction.Speaker ->
                if (!CallForegroundService.requestSystemSpeaker(callId, action.enabled)) {
                    callAdapter.setSpeakerEnabled(callId, action.enabled)
                    mutableState.update {
                        it.copy(
                            voiceCall = it.voiceCall.copy(speakerEnabled = action.enabled),
                        )
                    }
                }
            VoiceCallScreenAction.Hangup -> hangup(callId)
            VoiceCallScreenAction.Refresh -> refreshCall(callId)
        }
    }

    fun onSystemCallAudioState(callId: Long, muted: Boolean?, speaker: Boolean?) {
        // Applied only when both the foreground service and the active call view refer to this
        // call, so a report for an ended or different call changes nothing.
        if (CallForegroundService.currentCallId != callId) return
        if (activeCallView?.callId != callId) return
        // A null argument means unchanged. Only the mute value is forwarded to the adapter; the
        // speaker value only updates the screen state.
        muted?.let { callAdapter.setMuted(callId, it) }
        // Each call screen is updated only if it shows this call; a screen for another call keeps
        // its state.
        mutableState.update { state ->
            state.copy(
                voiceCall = state.voiceCall.takeIf { it.callId == callId }?.let {
                    it.copy(
                        muted = muted ?: it.muted,
                        speakerEnabled = speaker ?: it.speakerEnabled,
                    )
                } ?: state.voiceCall,
                videoCall = state.videoCall.takeIf { it.callId == callId }?.let {
                    it.copy(
                        muted = muted ?: it.muted,
                        speakerEnabled = speaker ?: it.speakerEnabled,
                    )
                } ?: state.videoCall,
            )
        }
    }

    fun onSystemCallRouteFailure(callId: Long) {
        if (CallForegroundService.currentCallId != callId || activeCallView?.callId != callId) return
        // The client-side failure code is not a session error, so the error goes straight to every
        // call screen without the teardown that handleFailure would do.
        updateActiveCallError(
            GlobalErrorPresenter.present(
                app.core.network.ApiResult.Failure(
                    "CLIENT_CALL_AUDIO_ROUTE_FAILED",
                    "音频控制失败，请重试。",
                    null,
                    null,
                    false,
                ),
            ),
        )
    }

    fun onVideoCallAction(action: VideoCallScreenAction) {
        // Without a video call id every action is ignored; Mute and Speaker follow the same
        // service-first rule as in voice calls.
        val callId = mutableState.value.videoCall.callId ?: return
        when (action) {
            is VideoCallScreenAction.PermissionsResult -> {
                if (action.granted) {
                    viewModelScope.launch { prepareManagedCall(callId, "video") }
                } else {
                    updateMediaPermissionError(callId, "video")
                }
            }

            is VideoCallScreenAction.BindLocalVideo -> {
                callAdapter.bindLocalVideo(callId, action.view)
            }

            is VideoCallScreenAction.BindRemoteVideo -> {
                callAdapter.bindRemoteVideo(callId, action.view)
            }

            is VideoCallScreenAction.Mute -> {
                val systemAudioAccepted = CallForegroundService.requestSystemMute(callId, action.muted)
                if (!systemAudioAccepted) {
                    callAdapter.setMuted(callId, action.muted)
                    mutableState.update {
                        it.copy(videoCall = it.videoCall.copy(muted = action.muted))
                    }
                }
            }

            is VideoCallScreenAction.Speaker -> {
                val systemAudioAccepted = CallForegroundService.requestSystemSpeaker(callId, action.enabled)
                if (!systemAudioAccepted) {
                    callAdapter.setSpeakerEnabled(callId, action.enabled)
                    mutableState.update {
                        it.copy(videoCall = it.videoCall.copy(speakerEnabled = action.enabled))
                    }
                }
            }

            VideoCallScreenAction.SwitchCamera -> {
                // The facing value toggles in state whatever the adapter does, and any value other
                // than front becomes front.
                callAdapter.switchCamera(callId)
                mutableState.update { state ->
                    val facing = if (state.videoCall.cameraFacing == "front") "back" else "front"
                    state.copy(videoCall = state.videoCall.copy(cameraFacing = facing))
                }
            }

            VideoCallScreenAction.Hangup -> hangup(callId)
            VideoCallScreenAction.Report -> Unit
            VideoCallScreenAction.Refresh -> refreshCall(callId)
        }
    }

    fun onCallResultAction(action: CallResultScreenAction) {
        when (action) {
            CallResultScreenAction.OpenLedger -> mutableState.update {
                it.copy(
                    callResult = it.callResult.copy(
                        ledgerBoundaryMessage = "暂时无法打开账单页，请稍后重试。",
                    ),
                )
            }
            CallResultScreenAction.BackToChat -> {
                // With a conversation id the chat is reopened through openConversation with the
                // current role, otherwise the list is shown without a reload.
                val conversationId = mutableState.value.callResult.conversationId
                val role = mutableState.value.role
                if (conversationId == null) {
                    mutableState.update { it.copy(route = CommunicationRoute.CONVERSATIONS) }
                } else {
                    openConversation(conversationId, role)
                }
            }
            CallResultScreenAction.Refresh -> {
                val callId = mutableState.value.callResult.callId ?: return
                refreshCall(callId)
            }
        }
    }

    fun loadConversations() {
        viewModelScope.launch {
            // Each call launches its own request; busy is set and the error cleared before the
            // request so the list shows loading.
            mutableState.update {
                it.copy(conversations = it.conversations.copy(busy = true, error = null))
            }
            // Success replaces the list state with a new ConversationListUiState from the first
            // page, dropping loaded later pages and any earlier error.
            when (val result = repository.conversations()) {
                is ApiResult.Success -> mutableState.update {
                    it.copy(
                        conversations = ConversationListUiState(
                            role = it.role,
                            items = result.data.items,
                            nextCursor = result.data.nextCursor,
                            providerMode = chatAdapter.providerMode,
                            boundaryNotice = chatAdapter.boundaryNotice,
                        ),
                    )
                }
                is ApiResult.Failure -> handleFailure(result) { error ->
                    mutableState.update {
                        it.copy(conversations = it.conversations.copy(busy = false, error = error))
                    }
                }
            }
        }
    }

    private fun loadMoreConversations() {
        val current = mutableState.value.conversations
        // A null cursor means the last page is loaded, and a busy list is left alone, so LoadMore
        // never overlaps another load started through this path.
        val cursor = current.nextCursor ?: return
        if (current.busy) return
        viewModelScope.launch {
            mutableState.update { it.copy(conversations = it.conversations.copy(busy = true, error = null)) }
            // Pages are merged with distinctBy, which keeps the first copy: current ids 1, 2, 3
            // plus a page with 3, 4 give 1, 2, 3, 4 with the earlier entry for 3.
            when (val result = repository.conversations(cursor)) {
                is ApiResult.Success -> mutableState.update { state ->
                    state.copy(
                        conversations = state.conversations.copy(
                            items = (state.conversations.items + result.data.items).distinctBy { it.conversationId },
                            nextCursor = result.data.nextCursor,
                            providerMode = chatAdapter.providerMode,
                            boundaryNotice = chatAdapter.boundaryNotice,
                            busy = false,
                            error = null,
                        ),
                    )
                }
                is ApiResult.Failure -> handleFailure(result) { error ->
                    mutableState.update {
                        it.copy(conversations = it.conversations.copy(busy = false, error = error))
                    }
                }
            }
        }
    }

    private fun loadChatAvatars(
        conversationId: Long,
        peerId: Long,
        peerReference: String,
    ) {
        // Cancelling the previous job and bumping the generation before capturing it means only
        // this load can pass isStillCurrent.
        avatarLoadJob?.cancel(); avatarLoadGeneration++
        val generation = avatarLoadGeneration; val role = mutableState.value.role
        avatarLoadJob = viewModelScope.launch {
            when (val profile = profileRepository.currentProfile()) { is ApiResult.Success -> {
                // The own profile comes first: nickname and preset avatar key are stored, and an
                // uploaded avatar triggers a second request for its JPEG. Each write rechecks
                // isStillCurrent inside update, so a chat switched between request and write is
                // never overwritten; failures are surfaced only when still current and a session
                // error, with an empty update.
                val data = profile.data; if (isStillCurrent(generation, role, conversationId, peerId, mutableState.value)) {
                mutableState.update { state -> state.takeIf { isStillCurrent(generation, role, conversationId, peerId, it) }?.copy(chat = state.chat.copy(ownNickname = data.nickname, ownAvatarKey = if (data.avatarType == "preset") data.avatarKey else null)) ?: state }
                if (data.avatarType == "uploaded") when (val avatar = profileRepository.currentProfileAvatar()) { is ApiResult.Success -> mutableState.update { state -> state.takeIf { isStillCurrent(generation, role, conversationId, peerId, it) }?.copy(chat = state.chat.copy(ownAvatarJpeg = avatar.data)) ?: state }; is ApiResult.Failure -> if (isStillCurrent(generation, role, conversationId, peerId, mutableState.value) && avatar.errorCode in SESSION_ERRORS) handleFailure(avatar) {} } } } ; is ApiResult.Failure -> if (isStillCurrent(generation, role, conversationId, peerId, mutableState.value) && profile.errorCode in SESSION_ERRORS) handleFailure(profile) {} }
            // A peer with a preset avatar reference needs no download, and a load that is no
            // longer current stops before the peer request.
            if (peerReference.startsWith("preset://veya/avatar/") || !isStillCurrent(generation, role, conversationId, peerId, mutableState.value)) return@launch
            // The peer JPEG is fetched by conversation id and stored under the same currentness
            // checks as the own avatar.
            when (val result = repository.peerAvatar(conversationId)) { is ApiResult.Success -> mutableState.update { state -> state.takeIf { isStillCurrent(generation, role, conversationId, peerId, it) }?.copy(chat = state.chat.copy(otherAvatarJpeg = result.data)) ?: state }; is ApiResult.Failure -> if (isStillCurrent(generation, role, conversationId, peerId, mutableState.value) && result.errorCode in SESSION_ERRORS) handleFailure(result) {} }
        }
    }

    // True while no newer avatar load has started and the same chat is still open.
    private fun isStillCurrent(
        generation: Long,
        role: String,
        conversationId: Long,
        peerId: Long,
        state: CommunicationUiState,
    ): Boolean = generation == avatarLoadGeneration &&
        state.active &&
        state.role == role &&
        state.chat.conversationId == conversationId &&
        state.chat.otherUserId == peerId

    /**
     * Builds a fresh ChatUiState, dropping the previous chat's timeline and errors. The peer
     * avatar key is the reference with the preset prefix removed, and null for any other
     * reference; the avatar load then starts for this conversation and peer.
     */
    private fun showChat(item: ConversationListItemData) { lastAcknowledgedMessageId = null; mutableState.update { state -> state.copy(route = CommunicationRoute.CHAT, chat = ChatUiState(role = state.role, conversationId = item.conversationId, otherUserId = item.otherUserId, otherNickname = item.otherNickname, otherAvatarKey = item.otherAvatarUrl.takeIf { it.startsWith("preset://veya/avatar/") }?.removePrefix("preset://veya/avatar/"), conversationStatus = item.conversationStatus, relationshipStatus = item.relationshipStatus, boundaryNotice = chatAdapter.boundaryNotice, busy = true)) } ; loadChatAvatars(item.conversationId, item.otherUserId, item.otherAvatarUrl) }

    internal fun loadMessages(showBusy: Boolean = true) {
        // The conversation id is read now, so the load targets the chat open when loadMessages is
        // called.
        val id = mutableState.value.chat.conversationId ?: return
        viewModelScope.launch { CommunicationCoordinatorLoadMessages(showBusy, this@CommunicationCoordinator, id)() }
    }

    /**
     * Older items are appended after the current ones and deduplicated by key, and messages is
     * rebuilt from the merged timeline so both lists stay aligned. For example, current keys
     * message:5, message:4 plus older message:4, call:3 give message:5, message:4, call:3.
     */
    private fun loadEarlierMessages() { val id = mutableState.value.chat.conversationId ?: return; val cursor = mutableState.value.chat.nextCursor ?: return; if (mutableState.value.chat.busy) return; viewModelScope.launch { mutableState.update { it.copy(chat = it.chat.copy(busy = true, error = null)) }; when (val result = repository.timelineByCursor(id, cursor)) { is ApiResult.Success -> { val older = result.data.items.mapNotNull(::mapTimelineItem); mutableState.update { state -> val timeline = (state.chat.timelineItems + older).distinctBy { it.key }; state.copy(chat = state.chat.copy(busy = false, error = null, conversationStatus = result.data.conversationStatus, relationshipStatus = result.data.relationshipStatus, timelineItems = timeline, messages = timeline.mapNotNull { it.message }, nextCursor = result.data.nextCursor)) } } ; is ApiResult.Failure -> handleFailure(result) { presented -> mutableState.update { state -> state.copy(chat = state.chat.copy(busy = false, error = presented)) } } } } }

    /**
     * Keys are prefixed with the item kind, so a message and a call sharing an itemId stay
     * distinct under distinctBy. Unknown kinds and items without their payload map to null and are
     * dropped.
     */
    internal fun mapTimelineItem(item: ConversationTimelineItemData): ChatTimelineItem? = when (item.kind) { "message" -> item.message?.let { ChatTimelineItem("message:${item.itemId}", item.occurredAt, message = chatAdapter.mapServerMessage(it)) }; "call" -> item.call?.let { ChatTimelineItem("call:${item.itemId}", item.occurredAt, call = ChatCallHistoryItem(it.callId, it.callerId, it.calleeId, it.mediaType, it.connectedSeconds, it.endReason)) }; else -> null }

    // Marks the first message from the other user as read, unless it was already acknowledged.
    fun autoAcknowledgeLatest(messages: List<ManagedChatMessage>) {
        val otherUserId = mutableState.value.chat.otherUserId ?: return
        val latestIncoming = messages.firstOrNull { it.senderId == otherUserId } ?: return
        // lastAcknowledgedMessageId changes only after a successful request, so a failed automatic
        // acknowledgement is retried the next time this runs.
        if (latestIncoming.messageId != lastAcknowledgedMessageId) {
            acknowledgeRead(latestIncoming.messageId, reload = false)
        }
    }

    internal fun handleMessageCreatedSignal(signal: ManagedMessageCreatedSignal) {
        val state = mutableState.value
        when {
            // A signal for the open chat reloads it quietly; on the list the list is reloaded; any
            // other route ignores the signal.
            state.route == CommunicationRoute.CHAT && state.chat.conversationId == signal.conversationId -> {
                loadMessages(showBusy = false)
            }

            state.route == CommunicationRoute.CONVERSATIONS -> loadConversations()
        }
    }

    internal fun handleConversationEndedSignal(signal: ManagedConversationEndedSignal) {
        val state = mutableState.value
        when {
            // Same routing as message-created signals, so an ended conversation shows its new
            // status wherever it is visible.
            state.route == CommunicationRoute.CHAT && state.chat.conversationId == signal.conversationId -> {
                loadMessages(showBusy = false)
            }

            state.route == CommunicationRoute.CONVERSATIONS -> loadConversations()
        }
    }

    private fun sendText(text: String) {
        val chat = mutableState.value.chat
        val conversationId = chat.conversationId ?: return
        val otherUserId = chat.otherUserId ?: return
        val trimmed = text.trim()
        // The trimmed text must hold 1 to 500 characters; anything else is dropped without a
        // message.
        if (trimmed.isEmpty() || trimmed.length > 500) return
        viewModelScope.launch {
            mutableState.update { it.copy(chat = it.chat.copy(busy = true, sendResult = null, error = null)) }
            // Each call uses a fresh random client id, so every send is a separate request.
            when (val result = repository.sendMessage(conversationId, otherUserId, "android-${UUID.randomUUID()}", trimmed)) {
                is ApiResult.Success -> {
                    val data = result.data
                    // The server's user message wins; without it, a moderation rejection gets a
                    // fixed notice; otherwise sendResult is null. The composer is cleared on any
                    // success, rejection included.
                    val message = data.userMessage ?: if (data.moderationStatus == "rejected") {
                        "这条消息未发送，请调整内容后重试"
                    } else null
                    mutableState.update { it.copy(chat = it.chat.copy(busy = false, composerText = "", sendResult = message)) }
                    loadMessages()
                }
                is ApiResult.Failure -> handleFailure(result) { presented ->
                    mutableState.update { it.copy(chat = it.chat.copy(busy = false, error = presented)) }
                }
            }
        }
    }

    private fun acknowledgeRead(messageId: Long, reload: Boolean) {
        val conversationId = mutableState.value.chat.conversationId ?: return
        viewModelScope.launch {
            when (val result = repository.acknowledgeRead(conversationId, messageId)) {
                is ApiResult.Success -> {
                    lastAcknowledgedMessageId = messageId
                    // Failures are surfaced only for explicit reads (reload true); automatic
                    // acknowledgements fail silently.
                    if (reload) loadMessages(showBusy = false)
                }

                is ApiResult.Failure -> if (reload) handleFailure(result) { presented ->
                    mutableState.update { it.copy(chat = it.chat.copy(error = presented)) }
                }
            }
        }
    }

    private fun endConversation() {
        val conversationId = mutableState.value.chat.conversationId ?: return
        viewModelScope.launch {
            mutableState.update { it.copy(chat = it.chat.copy(busy = true, error = null)) }
            // On success the user lands on the reloaded list; on failure the chat stays open with
            // the error.
            when (val result = repository.endConversation(conversationId)) {
                is ApiResult.Success -> {
                    mutableState.update { it.copy(route = CommunicationRoute.CONVERSATIONS) }
                    loadConversations()
                }

                is ApiResult.Failure -> handleFailure(result) { presented ->
                    mutableState.update { it.copy(chat = it.chat.copy(busy = false, error = presented)) }
                }
            }
        }
    }

    private fun openCallConfirm(callType: String) {
        val role = mutableState.value.role
        // Only a male or female role with an audio or video call type opens the confirm screen.
        if (role !in setOf("male", "female") || callType !in setOf("audio", "video")) return
        val chat = mutableState.value.chat
        // A fresh CallConfirmUiState drops any callId and quote from an earlier confirm, so Back
        // again returns to the chat until a new call is placed.
        mutableState.update {
            it.copy(
                route = CommunicationRoute.CALL_CONFIRM,
                callConfirm = CallConfirmUiState(
                    conversationId = chat.conversationId,
                    otherNickname = chat.otherNickname,
                    callType = callType,
                    providerMode = chatAdapter.providerMode,
                    role = role,
                )
            )
        }
        requestQuote(callType)
    }

    private fun requestQuote(callType: String) {
        val conversationId = mutableState.value.callConfirm.conversationId ?: return
        viewModelScope.launch {
            // The old quote is cleared and busy set before the request, so Confirm cannot proceed
            // on a stale quote while a new one loads.
            mutableState.update {
                it.copy(
                    callConfirm = it.callConfirm.copy(
                        callType = callType,
                        quote = null,
                        busy = true,
                        error = null,
                    )
                )
            }
            when (val result = repository.createCallQuote(conversationId, callType)) {
                is ApiResult.Success -> mutableState.update {
                    it.copy(callConfirm = it.callConfirm.copy(busy = false, quote = result.data))
                }

                is ApiResult.Failure -> handleFailure(result) { presented ->
                    mutableState.update { it.copy(callConfirm = it.callConfirm.copy(busy = false, error = presented)) }
                }
            }
        }
    }

    private fun confirmCall() {
        beginCallContinuation(incoming = false)
    }

	// Starts the continuation of an outgoing call (from the confirm quote) or accepts an incoming one.
	private fun beginCallContinuation(incoming: Boolean) {
		val state = mutableState.value
		// Only one continuation at a time. For incoming, a busy incoming screen stops it; for
		// outgoing, a busy confirm screen or an already placed call stops it; a missing incoming
		// call id or quote also returns early.
		if (continuationRequestBusy || continuation.current != null) return
		if (incoming && state.incomingCall.busy) return
		if (!incoming && (state.callConfirm.busy || state.callConfirm.callId != null)) return
		val callId = if (incoming) state.incomingCall.callId ?: return else null
		val quote = if (incoming) null else state.callConfirm.quote ?: return
		// Set before the coroutine starts, so a second tap before it runs is rejected by the check
		// above.
		continuationRequestBusy = true
		val epoch = continuationEpoch
		// Retries compareAndSet until the write lands on an unchanged state, marking busy only the
		// screen that started this continuation.
		while (true) {
			val current = mutableState.value
			val nextIncoming = if (incoming) current.incomingCall.copy(busy = true, error = null) else current.incomingCall
			val nextConfirm = if (incoming) current.callConfirm else current.callConfirm.copy(busy = true, error = null)
			if (mutableState.compareAndSet(
					current,
					current.copy(incomingCall = nextIncoming, callConfirm = nextConfirm),
				)
			) {
				break
			}
		}
		viewModelScope.launch {
			var token: String? = null
			try {
				when (val context = repository.preparationContext()) {
					is ApiResult.Success -> {
						// Reject or session loss during the request bumped the epoch, so the
						// context is discarded.
						if (epoch != continuationEpoch) return@launch
						val metadata = context.data
						// An unexpected protocol version or user id throws IllegalStateException,
						// which the generic catch below turns into a call start failure.
						check(metadata.protocolVersion == 1 && metadata.userId > 0L)
						// The token identifies this continuation in every later check and is also
						// part of the idempotency keys for accepting and starting the call.
						token = UUID.randomUUID().toString()
						continuation.begin(token!!, metadata.userId, callId)
						retainedQuote = quote
						retainedPromptDay = metadata.notificationPromptDay
						// Outgoing calls stop here; the invitation itself is only sent later from
						// resumeCallContinuation after media and notification checks.
						if (callId == null) {
							beginMediaPreparation(token!!, requireNotNull(quote).callType, alreadyWaiting = false)
							return@launch
						}
						// A retryable failure is retried once with the same key, so the server can
						// treat both attempts as one acceptance.
						var accept = repository.acceptPreparation(callId, "call-accept-$token")
						if (accept is ApiResult.Failure && accept.retryable) accept = repository.acceptPreparation(callId, "call-accept-$token")
						if (!continuation.matches(token!!)) return@launch
						when (accept) {
							is ApiResult.Success -> {
								val response = accept.data
								// The call is no longer in an accepted state, so the lease is
								// dropped and the screen follows the server's call view.
								if (response.status !in setOf("accepted", "joining", "connected")) {
									clearContinuation(token!!)
									refreshCall(callId)
									return@launch
								}
								// Moved to WAITING_MEDIA here, which is why beginMediaPreparation
								// is told alreadyWaiting and does not try the move again.
								continuation.move(
									token!!,
									from = setOf(CallContinuationPhase.CHECKING),
									to = CallContinuationPhase.WAITING_MEDIA,
								)
								// Order matters: the return snapshot is cleared so a later end
								// does not restore the pre-call screen, the heartbeat keeps the
								// preparation alive, polling tracks the call, and only then media
								// preparation starts.
								clearIncomingCallReturnSnapshot(callId)
								startPreparationHeartbeat(token!!, callId)
								startCallPolling(callId)
								beginMediaPreparation(token!!, state.incomingCall.mediaType, alreadyWaiting = true)
								// The call view is read after media preparation started; it is
								// applied only while this token still holds the lease.
								val call = repository.call(callId)
								if (!continuation.matches(token!!)) return@launch
								when (call) {
									is ApiResult.Success -> if (continuation.matches(token!!)) applyCallView(call.data)
									is ApiResult.Failure -> handleFailure(call) { error ->
										mutableState.update { it.copy(incomingCall = it.incomingCall.copy(busy = false, error = error)) }
									}
								}
							}
							is ApiResult.Failure -> {
								clearContinuation(token!!)
								handleFailure(accept) { error ->
									mutableState.update { it.copy(incomingCall = it.incomingCall.copy(busy = false, error = error)) }
								}
							}
						}
					}
					is ApiResult.Failure -> handleFailure(context) { error ->
						mutableState.update {
							it.copy(
								callConfirm = it.callConfirm.copy(busy = false, error = error),
								incomingCall = it.incomingCall.copy(busy = false, error = error),
							)
						}
					}
				}
			} catch (exception: CancellationException) {
				// Cancellation is rethrown so the finally block runs and the cancellation
				// propagates.
				throw exception
			} catch (_: Exception) {
				// Other exceptions abort only when neither the epoch nor the lease changed; a
				// failure before the token was created shows the error without anything to abort.
				if (epoch == continuationEpoch && (token == null || continuation.matches(token!!))) {
					token?.let(::abortContinuation)
					showCallStartFailure()
				}
			} finally {
				// Reset only for the same epoch; after a bump the flag belongs to the code that
				// bumped it and may already be set by a newer continuation.
				if (epoch == continuationEpoch) continuationRequestBusy = false
			}
		}
	}

    private suspend fun beginMediaPreparation(
        token: String,
        mediaType: String,
        alreadyWaiting: Boolean
    ) {
        if (!continuation.matches(token)) return
        // An outgoing continuation still in CHECKING moves to WAITING_MEDIA; if the move is
        // refused, preparation stops.
        if (!alreadyWaiting && !continuation.move(
                token,
                setOf(CallContinuationPhase.CHECKING),
                CallContinuationPhase.WAITING_MEDIA
            )
        ) return
        val application = getApplication<Application>()
        val micGranted = application.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // The microphone is always required; the camera only for video, so an audio call counts
        // camera as granted.
        val cameraGranted = mediaType != "video" ||
            application.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (micGranted && cameraGranted) {
            finishMediaPreparation(token, mediaType)
            return
        }
        // Missing permissions: let the UI request them and report back.
        mutableState.update {
            // Publishing the token lets the UI ask for the permissions and answer through
            // onCallMediaPreparationResult with the same token.
            it.copy(
                mediaPreparation = CallMediaPreparationUiState(
                    token = token,
                    mediaType = mediaType
                )
            )
        }
    }

    fun onCallMediaPreparationResult(token: String, granted: Boolean) {
        val preparation = mutableState.value.mediaPreparation ?: return
        // A result for another token or for a cleared continuation is ignored and leaves the
        // pending preparation state untouched.
        if (preparation.token != token || !continuation.matches(token)) return
        mutableState.update { it.copy(mediaPreparation = null) }
        if (!granted) {
            // The incoming call id is read before the abort, which clears the lease; a denied
            // incoming call is hung up and gets the media-specific permission message, an outgoing
            // one a generic message.
            val incomingCallId = continuation.current?.incomingCallId
            abortContinuation(token)
            if (incomingCallId != null) {
                updateMediaPermissionError(incomingCallId, preparation.mediaType)
                return
            }
            updateActiveCallError(
                GlobalErrorPresenter.present(
                    ApiResult.Failure(
                        "CLIENT_MEDIA_PERMISSION_DENIED",
                        "通话需要麦克风权限，视频还需要摄像头权限。请允许后重试。",
                        null,
                        null,
                        false
                    )
                )
            )
            return
        }
        viewModelScope.launch { finishMediaPreparation(token, preparation.mediaType) }
    }

    private suspend fun finishMediaPreparation(token: String, mediaType: String) {
        // Only a continuation waiting for media may start the service; any other phase ends here.
        if (!continuation.move(token, setOf(CallContinuationPhase.WAITING_MEDIA), CallContinuationPhase.STARTING_SERVICE)) return
        val current = continuation.current ?: return
        try {
            // Outgoing calls have no call id yet, so the service is prepared under the token;
            // incoming calls start it for their call id.
            if (current.incomingCallId == null) {
                CallForegroundService.prepareOutgoing(getApplication(), token, mediaType)
            } else {
                CallForegroundService.ensureStarted(getApplication(), current.incomingCallId, mediaType)
            }
        } catch (error: CancellationException) {
            if (continuation.matches(token)) abortContinuation(token)
            throw error
        } catch (error: Exception) {
            if (!continuation.matches(token)) return
            abortContinuation(token)
            showCallStartFailure()
            return
        }
        // The second block handles a continuation replaced while the service was starting, undoing
        // the start in the same form it was made.
        try {
            // The continuation was replaced while the service started; undo the start.
            if (!continuation.matches(token)) {
                if (current.incomingCallId == null) {
                    CallForegroundService.cancelPending(getApplication(), token)
                } else {
                    CallForegroundService.stop(getApplication(), current.incomingCallId)
                }
                return
            }
            // Back to CHECKING, the phase offerNotificationGuidance expects before it chooses
            // PROMPT or RESUMING.
            if (!continuation.move(token, setOf(CallContinuationPhase.STARTING_SERVICE), CallContinuationPhase.CHECKING)) return
            offerNotificationGuidance(token)
        } catch (error: CancellationException) {
            if (continuation.matches(token)) abortContinuation(token)
            throw error
        } catch (error: Exception) {
            if (!continuation.matches(token)) return
            abortContinuation(token)
            showCallStartFailure()
        }
    }

    private suspend fun offerNotificationGuidance(token: String) {
        val current = continuation.current ?: return
        if (current.token != token) return
        // Without a retained prompt day or a notification manager nothing else happens here.
        val retainedDay = retainedPromptDay ?: return
        val manager = getApplication<Application>().getSystemService(NotificationManager::class.java) ?: return
        val enabled = readCallNotificationAccess(manager) ==
            CallNotificationAccess.AVAILABLE
        // The claim runs on the IO dispatcher, and its answer decides whether guidance is shown;
        // the lease is rechecked afterwards because the continuation may have changed meanwhile.
        val shouldOffer = withContext(Dispatchers.IO) {
            dailyNotificationPrompt.claim(current.userId, enabled, retainedDay)
        }
        if (!continuation.matches(token)) return
        if (shouldOffer) {
            // With guidance due, the continuation waits in PROMPT and the guidance state carries
            // the token the UI must pass back.
            if (continuation.move(token, setOf(CallContinuationPhase.CHECKING), CallContinuationPhase.PROMPT)) {
                mutableState.update {
                    it.copy(
                        notificationGuidance = CallNotificationGuidanceUiState(token)
                    )
                }
            }
            return
        }
        // Without guidance the continuation resumes at once.
        if (!continuation.move(token, setOf(CallContinuationPhase.CHECKING), CallContinuationPhase.RESUMING)) return
        resumeCallContinuation(token)
    }

    fun continueWithoutNotification(token: String) {
        // Only a continuation waiting in PROMPT for this token may go on without notifications.
        if (!continuation.move(
                token,
                setOf(CallContinuationPhase.PROMPT),
                CallContinuationPhase.RESUMING
            )
        ) return
        mutableState.update { it.copy(notificationGuidance = null) }
        viewModelScope.launch { resumeCallContinuation(token) }
    }

    fun openNotificationSettings(token: String): Boolean {
        // Returns false when this token is not waiting in PROMPT. On success the guidance state
        // keeps the token with its second flag false while the settings screen is open.
        if (!continuation.move(
                token,
                setOf(CallContinuationPhase.PROMPT),
                CallContinuationPhase.SETTINGS
            )
        ) return false
        mutableState.update { it.copy(notificationGuidance = CallNotificationGuidanceUiState(token, false)) }
        return true
    }

    // Handles the return from the notification settings screen: moves the pending call
    // continuation forward and resumes it in the view model scope.
    fun notificationSettingsReturned(token: String) {
        if (!continuation.move(
                token,
                setOf(CallContinuationPhase.SETTINGS),
                CallContinuationPhase.RESUMING
            )
        ) return
        mutableState.update { it.copy(notificationGuidance = null) }
        // Notification settings may have changed while the user was away, so the service is asked
        // to refresh its notification.
        CallForegroundService.refreshNotificationIfAllowed()
        viewModelScope.launch {
            resumeCallContinuation(token)
        }
    }

    private suspend fun resumeCallContinuation(token: String) {
        // The local continuation is the lease at entry; this.continuation is the guard, checked
        // after every request so a replaced lease stops the flow.
        val continuation = continuation.current ?: return
        if (continuation.token != token) return
        try {
            val preparation = repository.preparationContext()
            if (!this.continuation.matches(token)) return
            if (preparation is ApiResult.Failure) {
                abortContinuation(token)
                handleFailure(preparation) { error ->
                    mutableState.update { it.copy(callConfirm = it.callConfirm.copy(busy = false, error = error)) }
                }
                return
            }
            val context = (preparation as ApiResult.Success).data
            if (!this.continuation.matches(token)) return
            // A different user id or protocol means the session changed during preparation, so
            // everything is torn down as for a lost session.
            if (context.userId != continuation.userId || context.protocolVersion != 1) {
                stopCallForSessionLoss()
                return
            }
            continuation.incomingCallId?.let { callId ->
                val callResult = repository.call(callId)
                if (!this.continuation.matches(token)) return
                if (callResult is ApiResult.Failure) {
                    abortContinuation(token)
                    handleFailure(callResult) { error ->
                        mutableState.update { it.copy(callConfirm = it.callConfirm.copy(busy = false, error = error)) }
                    }
                    return
                }
                val call = (callResult as ApiResult.Success).data
                if (!this.continuation.matches(token)) return
                // An incoming call that left the accepted states gets its lease dropped and its
                // current view applied.
                if (call.status !in setOf("accepted", "joining", "connected")) {
                    clearContinuation(token)
                    applyCallView(call)
                    return
                }
                // completePreparation ends the prepared state on the server; the lease is cleared
                // right after, and the call is joined only when the returned status is still
                // accepted, joining or connected.
                val preparation = repository.completePreparation(callId)
                if (!this.continuation.matches(token)) return
                if (preparation is ApiResult.Failure) {
                    abortContinuation(token)
                    handleFailure(preparation) { error ->
                        mutableState.update { it.copy(callConfirm = it.callConfirm.copy(busy = false, error = error)) }
                    }
                    return
                }
                val invitation = (preparation as ApiResult.Success).data
                if (!this.continuation.matches(token)) return
                clearContinuation(token)
                if (invitation.status in setOf("accepted", "joining", "connected")) {
                    prepareManagedCall(callId, call.mediaType)
                } else {
                    refreshCall(callId)
                }
                return
            }
            // For an outgoing call the retained quote must still be the one shown on the confirm
            // screen; otherwise the lease is dropped and nothing is dispatched.
            val quote = retainedQuote ?: return
            if (mutableState.value.route != CommunicationRoute.CALL_CONFIRM ||
                mutableState.value.callConfirm.quote?.conversationId != quote.conversationId
            ) {
                clearContinuation(token)
                return
            }
            var activeQuote = quote
            // An unparsable expiry counts as expired, so the quote is refreshed.
            if (runCatching { Instant.parse(quote.expiresAt).isBefore(Instant.now().plusSeconds(5)) }.getOrDefault(true)) {
                // A quote that expires within five seconds is refreshed first: with expiresAt at
                // 12:00:03 and now 12:00:00 the expiry lies before 12:00:05, so a new quote is
                // requested.
                val refresh = repository.createCallQuote(quote.conversationId, quote.callType)
                if (!this.continuation.matches(token)) return
                if (refresh is ApiResult.Failure) {
                    abortContinuation(token)
                    handleFailure(refresh) { error ->
                        mutableState.update { it.copy(callConfirm = it.callConfirm.copy(busy = false, error = error)) }
                    }
                    return
                }
                if (!this.continuation.matches(token)) return
                val fresh = (refresh as ApiResult.Success).data
                // When the refreshed terms differ, no call is placed: the new quote replaces the
                // old one and the user must confirm again.
                if (!sameCallFinancialTerms(quote, fresh)) {
                    clearContinuation(token)
                    mutableState.update {
                        it.copy(callConfirm = it.callConfirm.copy(
                            quote = fresh,
                            infoMessage = "通话价格已更新，请确认新价格后发起。",
                            busy = false
                        ))
                    }
                    return
                }
                activeQuote = fresh
            }
            // The system outgoing call is prepared before the phase moves to DISPATCHING, and
            // ringback starts before the start request.
            CallForegroundService.prepareSystemOutgoing(getApplication(), token)
            if (!this.continuation.matches(token)) return
            if (!this.continuation.move(
                    token,
                    setOf(CallContinuationPhase.RESUMING),
                    CallContinuationPhase.DISPATCHING
                )
            ) return
            CallForegroundService.beginOutgoingRingback(token)
            // The start key reuses the token, so the single retry of a retryable failure carries
            // the same key.
            val first = repository.startCall(activeQuote.quoteId, "call-start-$token")
            // A retryable failure is retried once with the same idempotency key.
            val result = if (first is ApiResult.Failure && first.retryable && this.continuation.matches(token)) {
                repository.startCall(activeQuote.quoteId, "call-start-$token")
            } else first
            // The lease was lost while starting: a call the server already created is ended
            // through closeAbandonedOutgoing and a start failure is shown.
            if (!this.continuation.matches(token)) {
                if (result is ApiResult.Success) {
                    closeAbandonedOutgoing(result.data.callId, continuation.userId)
                }
                showCallStartFailure()
                return
            }
            // When the service cannot bind the new call id to this token, the created call is
            // closed without a message.
            if (
                result is ApiResult.Success &&
                !CallForegroundService.bindOutgoing(token, result.data.callId)
            ) {
                clearContinuation(token)
                closeAbandonedOutgoing(result.data.callId, continuation.userId)
                return
            }
            // The lease is cleared before the result is shown, which also resets busy; a stored
            // callId makes Back on the confirm screen a hangup, and polling then tracks the
            // invitation.
            clearContinuation(token)
            when (result) {
                is ApiResult.Success -> {
                    mutableState.update {
                        it.copy(callConfirm = it.callConfirm.copy(
                            callId = result.data.callId,
                            quote = activeQuote,
                            serverStatus = result.data.status,
                            providerMode = result.data.providerMode,
                            infoMessage = "邀请已发送，正在等待对方响应。",
                            busy = false
                        ))
                    }
                    startCallPolling(result.data.callId)
                }
                is ApiResult.Failure -> {
                    CallForegroundService.cancelPendingRingback(token)
                    handleFailure(result) { error ->
                        mutableState.update { it.copy(callConfirm = it.callConfirm.copy(busy = false, error = error)) }
                    }
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            if (this.continuation.matches(token)) {
                abortContinuation(token)
                showCallStartFailure()
            }
        }
    }

    // Keeps the outgoing preparation alive while the continuation token is still held.
    private fun startPreparationHeartbeat(token: String, callId: Long) {
        preparationHeartbeat?.cancel()
        preparationHeartbeat = viewModelScope.launch {
            // Renewals continue while this token holds the lease. A status outside accepted,
            // joining or connected clears the lease, which also ends the loop, and refreshes the
            // call; other failures wait and retry.
            while (isActive && continuation.matches(token)) {
                val renewed = repository.renewPreparation(callId)
                if (!continuation.matches(token)) return@launch
                when (renewed) {
                    is ApiResult.Success -> if (renewed.data.status !in setOf("accepted", "joining", "connected")) {
                        clearContinuation(token)
                        refreshCall(callId)
                    }
                    is ApiResult.Failure -> if (renewed.errorCode in SESSION_ERRORS) {
                        // A session failure shows its message as confirm info and ends the
                        // heartbeat.
                        handleFailure(renewed) { error ->
                            mutableState.update { it.copy(callConfirm = it.callConfirm.copy(infoMessage = error.message)) }
                        }
                        return@launch
                    }
                }
                delay(PREP_RENEWAL_INTERVAL_MS)
            }
        }
    }

    private fun abortContinuation(token: String) {
        // The incoming call id is read before clearing, because clearing drops the lease. Outgoing
        // continuations have no call to hang up.
        val callId = continuation.current?.takeIf { it.token == token }?.incomingCallId
        clearContinuation(token)
        callId?.let { hangup(it) }
    }

    private fun clearContinuation(token: String) {
        // Only a token the guard still holds is cleared, so a stale token leaves a newer
        // continuation intact. Then the pending service, heartbeat, retained quote and prompt day
        // and both busy flags are reset.
        if (!continuation.clear(token)) return
        CallForegroundService.cancelPending(getApplication(), token)
        preparationHeartbeat?.cancel()
        preparationHeartbeat = null
        retainedQuote = null
        retainedPromptDay = null
        mutableState.update {
            it.copy(
                callConfirm = it.callConfirm.copy(busy = false),
                incomingCall = it.incomingCall.copy(busy = false),
            )
        }
    }

    fun cancelOutgoingPreparation(token: String) {
        val current = continuation.current
        // Only an outgoing continuation holding this token can be cancelled; incoming ones must go
        // through hangup or reject.
        if (current == null || current.token != token || current.incomingCallId != null) return
        clearContinuation(current.token)
        mutableState.update {
            it.copy(
                callConfirm = it.callConfirm.copy(
                    quote = null,
                    infoMessage = "\u5df2\u53d6\u6d88\u672c\u6b21\u547c\u53eb\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u65b0\u53d1\u8d77\u3002",
                    busy = false,
                ),
            )
        }
    }

    private suspend fun closeAbandonedOutgoing(callId: Long, expectedUserId: Long) {
        // The call is ended only when the session still belongs to the user who started it; a
        // failed or different session leaves it untouched.
        when (val context = repository.preparationContext()) {
            is ApiResult.Success -> if (context.data.userId == expectedUserId) {
                repository.endCall(callId)
            }
            is ApiResult.Failure -> Unit
        }
    }


    val state: StateFlow<CommunicationUiState> = mutableState

    internal fun openIncomingCall(callId: Long, fromNotification: Boolean = false) {
        if (callId <= 0L || IncomingCallNotificationCenter.isDismissed(callId)) return
        // While a continuation runs, a call screen is open, or the service owns a different call,
        // the new call's notification is cancelled and no screen is shown.
        if (continuation.current != null || continuationRequestBusy || mutableState.value.route in setOf(CommunicationRoute.VOICE_CALL, CommunicationRoute.VIDEO_CALL) ||
            (CallForegroundService.currentCallId != null && CallForegroundService.currentCallId != callId)) {
            IncomingCallNotificationCenter.cancel(getApplication<Application>().applicationContext, callId)
            return
        }
        // Each lookup takes a new epoch, so only the latest lookup may change the screen.
        val lookupEpoch = ++incomingAlertLookupEpoch
        incomingAlertLookupCallId = callId
        val role = mutableState.value.role
        val arrivedFromBackground = fromNotification || !AppVisibilityRegistry.foreground
        val snapshot = incomingCallReturnSnapshot
        // A repeated lookup for the same call keeps the original return target and can only
        // upgrade arrivedFromBackground to true; a new call captures the current route and active
        // flag.
        incomingCallReturnSnapshot = if (snapshot?.callId == callId) {
            if (arrivedFromBackground && !snapshot.arrivedFromBackground) snapshot.copy(arrivedFromBackground = true) else snapshot
        } else {
            IncomingCallReturnSnapshot(callId, arrivedFromBackground, mutableState.value.active, mutableState.value.route)
        }
        viewModelScope.launch {
            when (val result = repository.call(callId)) {
                is ApiResult.Success -> {
                    // A newer lookup or a role change makes this result stale.
                    if (lookupEpoch != incomingAlertLookupEpoch || mutableState.value.role != role) return@launch
                    // The state may have changed during the request, so the busy and call screen
                    // conditions are checked again.
                    if (continuation.current != null || continuationRequestBusy) return@launch
                    if (CallForegroundService.currentCallId != null && CallForegroundService.currentCallId != callId) return@launch
                    if (mutableState.value.route in setOf(CommunicationRoute.VOICE_CALL, CommunicationRoute.VIDEO_CALL)) return@launch
                    incomingAlertLookupCallId = null
                    val call = result.data
                    if (call.callId != callId) return@launch
                    // A call no longer created or ringing stops its alert, and an incoming screen
                    // already showing it returns to where the user came from.
                    if (call.status !in setOf("created", "ringing")) {
                        stopIncomingCallAlert(callId)
                        val incoming = mutableState.value.incomingCall
                        if (incoming.callId == callId && mutableState.value.route == CommunicationRoute.INCOMING_CALL) {
                            restoreAfterIncomingCallTermination(callId)
                        }
                        return@launch
                    }
                    // The receiver's role is derived from who pays: callee 9 with payer 9 gives
                    // male, callee 9 with payer 7 gives female. A lookup for the other role's
                    // screen is ignored.
                    val receiverRole = if (call.calleeId == call.payerId) "male" else "female"
                    if (mutableState.value.role != receiverRole) return@launch
                    mutableState.update {
                        it.copy(
                            active = true,
                            route = CommunicationRoute.INCOMING_CALL,
                            incomingCall = IncomingCallUiState(
                                callId = call.callId,
                                conversationId = call.conversationId,
                                callerId = call.callerId,
                                callerNickname = call.callerNickname,
                                mediaType = call.mediaType,
                                serverStatus = call.status,
                                providerMode = chatAdapter.providerMode,
                                boundaryNotice = callAdapter.boundaryNotice,
                                currentRole = receiverRole,
                                coinsPerMinute = call.coinsPerMinute,
                                billingUnitSec = call.billingUnitSec,
                                unitCoins = call.unitCoins,
                                payerAvailableBalance = call.payerAvailableBalance,
                                payerConfirmationRequired = call.payerConfirmationRequired
                            )
                        )
                    }
                    IncomingCallNotificationCenter.publishOnlineSignal(getApplication<Application>().applicationContext, callId)
                    startIncomingCallAlertWatch(callId, receiverRole)
                }
                is ApiResult.Failure -> {
                    // A stale failure is dropped like a stale success; otherwise the error is
                    // shown on the incoming screen.
                    if (lookupEpoch != incomingAlertLookupEpoch || mutableState.value.role != role) return@launch
                    incomingAlertLookupCallId = null
                    handleFailure(result) { message ->
                        mutableState.update { it.copy(incomingCall = it.incomingCall.copy(busy = false, error = message)) }
                    }
                }
            }
        }
    }

    fun openIncomingCallFromLaunch(callId: Long, fromNotification: Boolean) {
        if (callId > 0L) openIncomingCall(callId, fromNotification)
    }

    // Polls the call every 2 s while it rings; after 30 s the alert is stopped.
    private fun startIncomingCallAlertWatch(callId: Long, role: String) {
        // A running watch for the same call is not restarted, so repeated lookups keep the
        // original 30 s window.
        if (incomingAlertWatchCallId == callId && incomingAlertWatchJob?.isActive == true) return
        incomingAlertWatchJob?.cancel()
        incomingAlertWatchCallId = callId
        incomingAlertWatchJob = viewModelScope.launch {
            // elapsedRealtime keeps counting during deep sleep and ignores wall-clock changes, so
            // the window is real elapsed time.
            val started = SystemClock.elapsedRealtime()
            while (true) {
                if (!isActive || incomingAlertWatchCallId != callId) return@launch
                delay(2_000)
                val activeContinuation = continuation.current
                // A continuation that took over this call or any pending continuation request ends
                // the watch and silences the alert.
                if (activeContinuation?.incomingCallId == callId || continuationRequestBusy) {
                    stopIncomingCallAlert(callId)
                    return@launch
                }
                val elapsed = SystemClock.elapsedRealtime() - started
                // The check follows each 2 s delay, so at most 14 polls run before the watch falls
                // through to stopping the alert and restoring the screen.
                if (elapsed >= 30_000L) break
                when (val result = repository.call(callId)) {
                    is ApiResult.Success -> {
                        if (!isActive || incomingAlertWatchCallId != callId || mutableState.value.role != role) return@launch
                        if (result.data.status !in setOf("created", "ringing")) {
                            stopIncomingCallAlert(callId)
                            val incoming = mutableState.value.incomingCall
                            if (incoming.callId == callId && mutableState.value.route == CommunicationRoute.INCOMING_CALL &&
                                continuation.current?.incomingCallId != callId) restoreAfterIncomingCallTermination(callId)
                            return@launch
                        }
                    }
                    is ApiResult.Failure -> {
                        if (!isActive || incomingAlertWatchCallId != callId || mutableState.value.role != role) return@launch
                        // Only session errors end the watch; other failures are retried on the
                        // next round.
                        if (result.errorCode in SESSION_ERRORS) {
                            stopIncomingCallAlert(callId)
                            handleFailure(result) {}
                            return@launch
                        }
                    }
                }
            }
            stopIncomingCallAlert(callId)
            val incoming = mutableState.value.incomingCall
            if (incoming.callId == callId && mutableState.value.route == CommunicationRoute.INCOMING_CALL) restoreAfterIncomingCallTermination(callId)
        }
    }

    private fun stopIncomingCallAlert(callId: Long) {
        // A lookup is invalidated only when it is for this call, so stopping one call's alert
        // never drops another call's lookup.
        if (incomingAlertLookupCallId == callId) {
            incomingAlertLookupEpoch += 1
            incomingAlertLookupCallId = null
        }
        if (incomingAlertWatchCallId == callId) {
            incomingAlertWatchCallId = null
            incomingAlertWatchJob?.cancel()
            incomingAlertWatchJob = null
        }
        // The notification is cancelled even when no lookup or watch was running for this call.
        IncomingCallNotificationCenter.cancel(getApplication<Application>().applicationContext, callId)
    }

    fun stopAllIncomingCallAlerts() {
        incomingAlertLookupEpoch += 1
        incomingAlertLookupCallId = null
        incomingAlertWatchCallId = null
        incomingAlertWatchJob?.cancel()
        incomingAlertWatchJob = null
        IncomingCallNotificationCenter.cancelAll()
    }

    /**
     * 以 state.incomingCall 的 callId 提交"接听/拒绝"。
     *
     * - 请求期间置 responding 并清空 error。
     * - accept 成功：清掉来电返回快照并开始轮询通话。
     * - reject 成功：恢复来电结束后的状态。
     * - 失败：复位 responding 并回写 incomingCall.error。
     */
    private fun respondIncomingCall(response: String) {
        val callId = mutableState.value.incomingCall.callId ?: return
        viewModelScope.launch {
            mutableState.update {
                it.copy(incomingCall = it.incomingCall.copy(busy = true, error = null))
            }
            when (val result = repository.respondCall(callId, response)) {
                is ApiResult.Success -> {
                    if (response == "accept") {
                        clearIncomingCallReturnSnapshot(callId)
                        startCallPolling(callId)
                    } else {
                        restoreAfterIncomingCallTermination(callId)
                    }
                }

                is ApiResult.Failure -> handleFailure(result) { presented ->
                    mutableState.update {
                        it.copy(
                            incomingCall = it.incomingCall.copy(
                                busy = false,
                                error = presented
                            )
                        )
                    }
                }
            }
        }
    }

    private suspend fun prepareManagedCall(
        callId: Long,
        mediaType: String
    ) {
        CallConnectionTrace.mark(
            callId,
            "JOIN_FUNCTION",
            "fg=${AppVisibilityRegistry.foreground} ending=${callId in endingCallIds} preparing=${continuation.current?.incomingCallId == callId} ready=${CallForegroundService.isReadyFor(callId)}"
        )
        // 通话正在结束，或该 callId 仍由来电续接占用时不加入。
        if (callId in endingCallIds || continuation.current?.incomingCallId == callId) return
        try {
            // The first lambda states when joining may go on: the call is not ending, is the
            // active view with an accepted, joining or connected status, and the service is ready
            // for it. The others mark the screen as joining, make sure the service runs, request
            // the join credential and enter the room.
            val result = backgroundConnection.join(
                callId,
                mediaType,
                {
                    callId !in endingCallIds &&
                        activeCallView?.callId == callId &&
                        activeCallView?.status in setOf(
                        "accepted",
                        "joining",
                        "connected"
                    ) &&
                        CallForegroundService.isReadyFor(callId)
                },
                {
                    mutableState.update {
                        if (mediaType == "video") {
                            it.copy(videoCall = it.videoCall.copy(mediaPhase = CallMediaPhase.JOINING))
                        } else {
                            it.copy(voiceCall = it.voiceCall.copy(mediaPhase = CallMediaPhase.JOINING))
                        }
                    }
                },
                { ensureCallService(callId, mediaType) },
                { requestJoinCredential(callId) },
                { credentials -> enterCallRoom(credentials, callId, mediaType) }
            )
            when (result) {
                // A skipped join needs nothing; a requested entry refreshes the view; a credential
                // failure finishes the call locally before showing its error.
                CallBackgroundConnection.Result.Skipped -> Unit
                CallBackgroundConnection.Result.EnterRequested -> refreshCall(callId)
                is CallBackgroundConnection.Result.CredentialFailure -> {
                    finishLocalCall(callId)
                    handleFailure(result.failure) { presented -> updateActiveCallError(presented) }
                }
            }
        } catch (e: CancellationException) {
            // 协程已被取消，本地清理仍需挂起完成，因此放在 NonCancellable 中执行。
            withContext(NonCancellable) {
                finishLocalCall(callId)
            }
            throw e
        } catch (_: Exception) {
            finishLocalCall(callId)
            // 不向用户展示底层异常，只提示通用的启动失败。
            showCallStartFailure()
        }
    }

    private fun showCallStartFailure() {
        // The same generic error is written to every call screen.
        updateActiveCallError(
            GlobalErrorPresenter.present(
                ApiResult.Failure(
                    "CLIENT_CALL_START_FAILED",
                    "通话启动失败，请保持应用在前台并确认麦克风、摄像头权限后重试。",
                    null,
                    null,
                    false
                )
            )
        )
    }

    fun hangupFromNotification(callId: Long) {
        // Only a call this coordinator owns through the service, the join lease or an incoming
        // continuation is hung up; other notification ids are ignored.
        val notificationTarget = callId == CallForegroundService.currentCallId ||
            callId == joinOwnership.current?.callId ||
            callId == continuation.current?.incomingCallId
        if (notificationTarget) hangup(callId)
    }

    // 通话前台服务被系统回收时，只挂断与当前通话、确认框、加入或续接相关的 callId。
    fun onCallForegroundServiceLost(callId: Long) {
        val shouldFinish = callId == activeCallView?.callId ||
            callId == mutableState.value.callConfirm.callId ||
            callId == joinOwnership.current?.callId ||
            callId == continuation.current?.incomingCallId
        if (shouldFinish) hangup(callId)
    }

    fun stopCallForSessionLoss() {
        avatarLoadJob?.cancel()
        avatarLoadGeneration += 1
        stopAllIncomingCallAlerts()
        continuationEpoch += 1
        continuationRequestBusy = false
        // The owned call is read before the lease is cleared, since clearing drops the incoming
        // call id; the service's call takes precedence over the join lease and the continuation.
        val owned = CallForegroundService.currentCallId
            ?: joinOwnership.current?.callId
            ?: continuation.current?.incomingCallId
        continuation.current?.token?.let { token -> clearContinuation(token) }
        // The join lease is released at once, while leaving the call runs in a coroutine.
        owned?.let { callId ->
            joinOwnership.current?.let { lease -> joinOwnership.release(lease.callId, lease.generation) }
            viewModelScope.launch { finishLocalCall(callId) }
        }
    }

    internal suspend fun finishLocalCall(callId: Long) {
        // Clearing the continuation comes first, so a lease on this call is dropped even when
        // cleanup is already running.
        continuation.current?.takeIf { it.incomingCallId == callId }?.token?.let(::clearContinuation)
        // A second cleanup for the same call returns here while the first is still running.
        if (!cleaningCallIds.add(callId)) return
        CallForegroundService.finishRingback(callId)
        joinOwnership.current?.takeIf { it.callId == callId }?.let { lease ->
            joinOwnership.release(lease.callId, lease.generation)
        }
        preparedCallIds -= callId
        if (activeCallView?.callId == callId) activeCallView = null
        if (videoSnapshotCallId == callId) stopVideoSnapshotModeration()
        // leave runs in try, so the service is stopped and the guard released even if leaving
        // throws.
        try {
            callAdapter.leave(callId)
        } finally {
            CallForegroundService.stop(getApplication(), callId)
            cleaningCallIds -= callId
        }
    }

    private fun startCallPolling(callId: Long) {
        CallConnectionTrace.start(callId)
        // Only one polling job exists; starting polling for any call cancels the previous one.
        callPollingJob?.cancel()
        callPollingJob = viewModelScope.launch {
            pollCall(callId, this)
        }
    }

    private fun refreshCall(callId: Long) {
        CallConnectionTrace.mark(callId, "REFRESH", "fg=${AppVisibilityRegistry.foreground}")
        viewModelScope.launch {
            when (val result = repository.call(callId)) {
                is ApiResult.Success -> applyCallView(result.data)
                is ApiResult.Failure -> handleFailure(result) { error ->
                    callReadFailure = callId to error
                    // The failure is stored before it is shown, so a later successful view for
                    // this call can remove exactly this error.
                    updateActiveCallError(error)
                }
            }
        }
    }

    // Drops the stored read error of this call from every call screen that still shows it.
    private fun clearRecoveredCallReadError(callId: Long) {
        val failure = callReadFailure ?: return
        if (failure.first != callId) return
        callReadFailure = null
        // A screen is left unchanged unless it shows this call and still holds the stored error,
        // so a newer, different error on the same screen stays.
        mutableState.update { current ->
            current.copy(
                callConfirm = current.callConfirm.takeIf { it.callId != callId || it.error != failure.second }
                    ?: current.callConfirm.copy(error = null),
                incomingCall = current.incomingCall.takeIf { it.callId != callId || it.error != failure.second }
                    ?: current.incomingCall.copy(error = null),
                voiceCall = current.voiceCall.takeIf { it.callId != callId || it.error != failure.second }
                    ?: current.voiceCall.copy(error = null),
                videoCall = current.videoCall.takeIf { it.callId != callId || it.error != failure.second }
                    ?: current.videoCall.copy(error = null),
            )
        }
    }

    internal fun applyCallView(call: CallViewData) {
        clearRecoveredCallReadError(call.callId)
        // Any successful view first removes the recovered read error; a terminal status leaves
        // activeCallView null.
        activeCallView = call.takeIf { it.status !in TERMINAL_CALL_STATUSES }
        CallConnectionTrace.mark(call.callId, "APPLY_VIEW", "status=${call.status} fg=${AppVisibilityRegistry.foreground}")
        if (call.status in TERMINAL_CALL_STATUSES) {
            CallConnectionTrace.stop(call.callId, "TERMINAL")
            continuation.current?.takeIf { it.incomingCallId == call.callId }?.token?.let(::clearContinuation)
            val returnSnapshot = incomingCallReturnSnapshot
            // An incoming call that ended while its screen was shown only returns to the stored
            // screen; no result screen appears.
            if (returnSnapshot?.callId == call.callId && mutableState.value.route == CommunicationRoute.INCOMING_CALL) {
                restoreAfterIncomingCallTermination(call.callId)
                return
            }
            // Jobs stop, the id leaves endingCallIds, and local cleanup is launched, so a later
            // call with this id starts clean.
            stopCallJobs()
            endingCallIds.remove(call.callId)
            viewModelScope.launch { finishLocalCall(call.callId) }
            // Every role other than male goes back to the conversation, opened as female; male
            // sees the call result with seconds, coins and balance.
            if (mutableState.value.role != "male") {
                openConversation(call.conversationId, "female")
            } else {
                mutableState.update {
                    it.copy(
                        route = CommunicationRoute.CALL_RESULT,
                        callResult = CallResultUiState(
                            callId = call.callId,
                            conversationId = call.conversationId,
                            mediaType = call.mediaType,
                            serverStatus = call.status,
                            connectedSeconds = call.connectedSeconds,
                            chargedCoins = call.chargedCoins,
                            payerAvailableBalance = call.payerAvailableBalance,
                            endedAt = call.endedAt,
                            endReason = call.endReason
                        )
                    )
                }
            }
        } else {
            // Prepared calls and accepted, joining or connected calls show the call screen;
            // created or ringing calls only update the confirm or incoming screen below.
            if (call.callId in preparedCallIds || call.status in setOf("accepted", "joining", "connected")) {
                CallConnectionTrace.mark(call.callId, "NOTIFY_BEFORE", "fg=${AppVisibilityRegistry.foreground}")
                // Only connected maps to the CONNECTED service phase; every other status here is
                // CONNECTING.
                CallForegroundService.updatePhase(
                    call.callId,
                    if (call.status == "connected") CallServicePhase.CONNECTED else CallServicePhase.CONNECTING
                )
                CallConnectionTrace.mark(call.callId, "NOTIFY_AFTER", "ready=${CallForegroundService.isReadyFor(call.callId)} preparing=${continuation.current?.incomingCallId == call.callId}")
                if (call.status == "connected") {
                    CallConnectionTrace.stop(call.callId, "CONNECTED")
                }
                // Join only when no incoming-call continuation holds this call and the service is ready.
                if (continuation.current?.incomingCallId != call.callId && CallForegroundService.isReadyFor(call.callId)) {
                    CallConnectionTrace.mark(call.callId, "JOIN_DISPATCH", "")
                    viewModelScope.launch {
                        prepareManagedCall(call.callId, call.mediaType)
                    }
                }
                // mediaPhase is kept when the screen already shows this call and reset to JOINING
                // for a different call, so repeated polls do not reset a joined call.
                if (call.mediaType == "video") {
                    mutableState.update {
                        it.copy(
                            route = CommunicationRoute.VIDEO_CALL,
                            videoCall = it.videoCall.copy(
                                callId = call.callId,
                                conversationId = call.conversationId,
                                otherUserId = callCounterpartUserId(it, call),
                                otherNickname = callCounterpartNickname(it, call),
                                serverStatus = call.status,
                                mediaPhase = if (it.videoCall.callId == call.callId) {
                                    it.videoCall.mediaPhase
                                } else {
                                    CallMediaPhase.JOINING
                                },
                                connectedAt = call.connectedAt,
                                boundaryNotice = callAdapter.boundaryNotice
                            )
                        )
                    }
                } else {
                    mutableState.update {
                        it.copy(
                            route = CommunicationRoute.VOICE_CALL,
                            voiceCall = it.voiceCall.copy(
                                callId = call.callId,
                                otherNickname = callCounterpartNickname(it, call),
                                serverStatus = call.status,
                                mediaPhase = if (it.voiceCall.callId == call.callId) {
                                    it.voiceCall.mediaPhase
                                } else {
                                    CallMediaPhase.JOINING
                                },
                                connectedAt = call.connectedAt,
                                boundaryNotice = callAdapter.boundaryNotice
                            )
                        )
                    }
                }
                // Snapshot moderation and the one-second ticker are synced on each applied in-call
                // view.
                syncVideoSnapshotModeration(call)
                startDisplayTicker(call.callId)
            } else {
                // The caller side updates the confirm screen and the receiving side the incoming
                // screen, chosen by role and payer as in isCurrentUserCaller.
                mutableState.update {
                    if (isCurrentUserCaller(it.role, call)) {
                        it.copy(
                            callConfirm = it.callConfirm.copy(
                                serverStatus = call.status,
                                busy = false
                            )
                        )
                    } else {
                        it.copy(
                            incomingCall = it.incomingCall.copy(
                                serverStatus = call.status,
                                busy = false,
                                payerAvailableBalance = call.payerAvailableBalance,
                                payerConfirmationRequired = call.payerConfirmationRequired
                            )
                        )
                    }
                }
            }
        }
    }

    fun requestUserReportImmediateSnapshot(callId: Long, token: String) {
        val evidenceToken = token.trim()
        val call = mutableState.value
        // Only a connected video call shown on screen can take a report snapshot; the token is
        // trimmed and a blank token is ignored.
        if (evidenceToken.isBlank() || call.route != CommunicationRoute.VIDEO_CALL ||
            call.videoCall.callId != callId || call.videoCall.serverStatus != "connected"
        ) return
        videoSnapshotSamplingMode = VideoSnapshotSamplingMode.ELEVATED
        triggerImmediateVideoSnapshot(callId, evidenceToken, hangupAfter = true)
    }

    internal fun triggerImmediateVideoSnapshot(
        callId: Long,
        evidenceToken: String,
        hangupAfter: Boolean = false
    ) {
        val token = evidenceToken.trim()
        val generation = videoSnapshotGeneration
        if (token.isBlank() || !isVideoSnapshotCurrent(callId, generation)) return
        // For call 42 and token t1 the key is 42:t1; a repeated request with the same key starts
        // no second capture.
        val key = "$callId:$token"
        videoSnapshotSamplingMode = VideoSnapshotSamplingMode.ELEVATED
        if (consumedImmediateSnapshotTokens.add(key)) {
            immediateSnapshotJobs[key] = viewModelScope.launch {
                try {
                    captureAndUploadVideoSnapshot(callId, immediate = true)
                } catch (exception: CancellationException) {
                    throw exception
                } catch (ignored: Exception) {
                    // Snapshot failures are ignored.
                }
            }
        }
        // The hangup is scheduled once per key and waits up to five seconds for the capture, if
        // one was started; it runs only while the same call and moderation run are still current.
        if (hangupAfter && reportedCallEndRequests.add(key)) {
            val capture = immediateSnapshotJobs[key]
            reportEndJobs.removeAll { !it.isActive }
            reportEndJobs += viewModelScope.launch {
                // Give the capture at most five seconds before hanging up.
                withTimeoutOrNull(5_000L) { capture?.join() }
                if (isVideoSnapshotCurrent(callId, generation)) {
                    hangup(callId)
                }
            }
        }
    }

    /**
     * True only for the current moderation run, a call not ending, an active connected view, the
     * video screen showing that connected call, and a prepared call.
     */
    private fun isVideoSnapshotCurrent(callId: Long, generation: Long): Boolean {
        val call = mutableState.value
        return generation == videoSnapshotGeneration &&
            callId !in endingCallIds &&
            activeCallView?.callId == callId &&
            activeCallView?.status == "connected" &&
            call.route == CommunicationRoute.VIDEO_CALL &&
            call.videoCall.callId == callId &&
            call.videoCall.serverStatus == "connected" &&
            callId in preparedCallIds
    }

    internal suspend fun captureAndUploadVideoSnapshot(
        callId: Long,
        immediate: Boolean
    ): VideoSnapshotAttempt = videoSnapshotMutex.withLock {
        // The generation is captured under the lock and checked after each suspending step, so a
        // reset during capture, encoding or upload discards the result.
        val generation = videoSnapshotGeneration
        if (!isVideoSnapshotCurrent(callId, generation)) {
            return@withLock VideoSnapshotAttempt()
        }
        val bitmap = try {
            callAdapter.captureLocalVideoSnapshot(callId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (!isVideoSnapshotCurrent(callId, generation)) {
            return@withLock VideoSnapshotAttempt()
        }
        // A missing bitmap is reported as a failure; the report's verdict decides whether sampling
        // should stop.
        if (bitmap == null) {
            val stopScheduled = reportVideoSnapshotFailure(callId, "capture_unavailable")
            return@withLock VideoSnapshotAttempt(sessionFailure = stopScheduled)
        }
        val data = try {
            VideoSnapshotJpegBytes(bitmap)()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (!isVideoSnapshotCurrent(callId, generation)) {
            return@withLock VideoSnapshotAttempt()
        }
        if (data == null) {
            val stopScheduled = reportVideoSnapshotFailure(callId, "jpeg_encode_failed")
            return@withLock VideoSnapshotAttempt(sessionFailure = stopScheduled)
        }
        if (!isVideoSnapshotCurrent(callId, generation)) {
            return@withLock VideoSnapshotAttempt()
        }
        // Immediate captures use a different upload key prefix from periodic ones, and every
        // upload gets a fresh random suffix.
        val stage = if (immediate) "video-report-snapshot" else "video-snapshot"
        return@withLock when (val result = repository.uploadCallVideoSnapshotBoundary(
            callId,
            "$stage-${UUID.randomUUID()}",
            data
        )) {
            is ApiResult.Success -> {
                if (!isVideoSnapshotCurrent(callId, generation)) {
                    return@withLock VideoSnapshotAttempt()
                }
                // The server's sampling level sets the mode, with a reject action as the fallback
                // for raising it.
                videoSnapshotSamplingMode = samplingMode(result.data.samplingLevel, result.data.action)
                VideoSnapshotAttempt(immediateSnapshotToken = result.data.immediateSnapshotToken)
            }
            is ApiResult.Failure -> {
                // Stale state and session errors both end sampling; a rate limit skips the sample;
                // any other failure is reported.
                if (!isVideoSnapshotCurrent(callId, generation) || result.errorCode in SESSION_ERRORS) {
                    VideoSnapshotAttempt(sessionFailure = true)
                } else if (result.errorCode == "CALL_VIDEO_SNAPSHOT_RATE_LIMITED") {
                    // Rate limited: skip this sample without reporting a failure.
                    VideoSnapshotAttempt(sessionFailure = false)
                } else {
                    val stopScheduled = reportVideoSnapshotFailure(callId, "upload_failed")
                    VideoSnapshotAttempt(sessionFailure = stopScheduled)
                }
            }
        }
    }

    private suspend fun reportVideoSnapshotFailure(callId: Long, reason: String): Boolean {
        val generation = videoSnapshotGeneration
        // Returns true when sampling should stop: the call is no longer current, the server
        // reports a status other than connected, or the report hits a session error; other report
        // failures return false.
        if (!isVideoSnapshotCurrent(callId, generation)) return true
        // Sampling is raised before the report is sent, and the server's level may lower it again
        // afterwards.
        videoSnapshotSamplingMode = VideoSnapshotSamplingMode.ELEVATED
        return when (val result = repository.reportCallVideoSnapshotFailure(
            callId = callId,
            failureId = "video-capture-failure-${UUID.randomUUID()}",
            reason = reason,
        )) {
            is ApiResult.Success -> {
                if (!isVideoSnapshotCurrent(callId, generation)) return true
                videoSnapshotSamplingMode = samplingMode(result.data.samplingLevel, null)
                result.data.status != "connected"
            }
            is ApiResult.Failure -> result.errorCode in SESSION_ERRORS
        }
    }

    internal fun syncVideoSnapshotModeration(call: CallViewData) {
        // The mode follows the call's sampling level on every view, even for calls that are not
        // sampled.
        videoSnapshotSamplingMode = samplingMode(call.samplingLevel, null)
        // Only a connected, prepared video call is sampled.
        if (call.mediaType != "video" || call.status != "connected" || call.callId !in preparedCallIds) {
            // A video call that is still being moderated keeps its running loop.
            if (call.mediaType == "video" && videoSnapshotCallId == call.callId) return
            stopVideoSnapshotModeration()
            return
        }
        // A different call resets moderation first, so keys and jobs of the previous call cannot
        // carry over.
        if (videoSnapshotCallId != call.callId) {
            stopVideoSnapshotModeration()
            videoSnapshotCallId = call.callId
        }
        // One sampling loop at a time; its captured generation ends it once moderation is reset.
        if (videoSnapshotJob?.isActive != true) {
            val generation = videoSnapshotGeneration
            videoSnapshotJob = viewModelScope.launch { syncVideoSnapshotModeration(generation, this@CommunicationCoordinator, call) }
        }
        // A server-side immediate token triggers a capture without a following hangup.
        val remoteToken = call.immediateSnapshotToken
        if (remoteToken != null) triggerImmediateVideoSnapshot(call.callId, remoteToken)
    }

    private fun stopVideoSnapshotModeration() {
        // The generation bump invalidates captures in flight, and clearing the key sets lets the
        // same token trigger a capture again in a later run.
        videoSnapshotGeneration += 1
        videoSnapshotJob?.cancel()
        videoSnapshotJob = null
        videoSnapshotCallId = null
        videoSnapshotSamplingMode = VideoSnapshotSamplingMode.NORMAL
        immediateSnapshotJobs.values.forEach(Job::cancel)
        reportEndJobs.forEach(Job::cancel)
        reportEndJobs.clear()
        reportedCallEndRequests.clear()
        immediateSnapshotJobs.clear()
        consumedImmediateSnapshotTokens.clear()
    }

    /**
     * Levels are trimmed and lowercased: " Elevated " gives ELEVATED. A missing or unknown level
     * gives ELEVATED only with a reject action, otherwise NORMAL.
     */
    private fun samplingMode(samplingLevel: String?, fallbackAction: String?): VideoSnapshotSamplingMode = when (samplingLevel?.trim()?.lowercase()) {
        "elevated" -> VideoSnapshotSamplingMode.ELEVATED
        "normal" -> VideoSnapshotSamplingMode.NORMAL
        else -> if (fallbackAction == "reject") VideoSnapshotSamplingMode.ELEVATED else VideoSnapshotSamplingMode.NORMAL
    }

    private fun restoreAfterIncomingCallTermination(callId: Long) {
        // The snapshot applies only to this call and is consumed either way.
        val snapshot = incomingCallReturnSnapshot?.takeIf { it.callId == callId }
        incomingCallReturnSnapshot = null
        stopCallJobs()
        when {
            // A call that arrived from the background lands on the reloaded conversation list
            // instead of the screen stored at arrival.
            snapshot?.arrivedFromBackground == true -> {
                mutableState.update {
                    it.copy(
                        incomingCall = IncomingCallUiState(),
                    )
                }
                openConversationList(mutableState.value.role)
            }
            // Otherwise the stored route and active flag come back; without a snapshot the
            // communication surface closes on the list route.
            snapshot != null -> mutableState.update {
                it.copy(
                    route = snapshot.communicationRoute,
                    active = snapshot.communicationWasActive,
                    incomingCall = IncomingCallUiState(),
                )
            }
            else -> mutableState.update {
                it.copy(
                    route = CommunicationRoute.CONVERSATIONS,
                    active = false,
                    incomingCall = IncomingCallUiState(),
                )
            }
        }
    }

    private fun clearIncomingCallReturnSnapshot(callId: Long) {
        if (incomingCallReturnSnapshot?.callId == callId) incomingCallReturnSnapshot = null
    }

    /**
     * The caller sees the callee as counterpart and the callee sees the caller.
     */
    private fun callCounterpartUserId(
        state: CommunicationUiState,
        call: CallViewData,
    ): Long = if (isCurrentUserCaller(state.role, call)) call.calleeId else call.callerId

    /**
     * The caller uses the chat's peer nickname; the receiver prefers the incoming caller nickname,
     * then the chat nickname, then a fixed fallback.
     */
    private fun callCounterpartNickname(
        state: CommunicationUiState,
        call: CallViewData,
    ): String = if (isCurrentUserCaller(state.role, call)) {
        state.chat.otherNickname.ifBlank { "对方" }
    } else {
        state.incomingCall.callerNickname.ifBlank { state.chat.otherNickname.ifBlank { "对方" } }
    }

    /**
     * Male is the payer: a male user is the caller exactly when callerId equals payerId, and a
     * female user when it does not. Any other role is never the caller.
     */
    private fun isCurrentUserCaller(
        role: String,
        call: CallViewData,
    ): Boolean = when (role) {
        "male" -> call.callerId == call.payerId
        "female" -> call.callerId != call.payerId
        else -> false
    }

    private fun startDisplayTicker(callId: Long) {
        // A ticker that is still running is kept, whichever call it was started for.
        if (displayTickerJob?.isActive == true) return
        displayTickerJob = viewModelScope.launch {
            while (isActive) {
                delay(1_000)
                mutableState.update { state ->
                    when (state.route) {
                        CommunicationRoute.VOICE_CALL -> state.copy(
                            voiceCall = state.voiceCall.copy(
                                localDisplaySeconds = localDisplaySeconds(state.voiceCall.connectedAt),
                            ),
                        )
                        CommunicationRoute.VIDEO_CALL -> state.copy(
                            videoCall = state.videoCall.copy(
                                localDisplaySeconds = localDisplaySeconds(state.videoCall.connectedAt),
                            ),
                        )
                        else -> state
                    }
                }
                // Stop ticking once the shown call is no longer the one this ticker was started for.
                val active = mutableState.value.let { current ->
                    when (current.route) {
                        CommunicationRoute.VOICE_CALL -> current.voiceCall.callId == callId
                        CommunicationRoute.VIDEO_CALL -> current.videoCall.callId == callId
                        else -> false
                    }
                }
                if (!active) return@launch
            }
        }
    }

    /**
     * Seconds since connectedAt: connected at 10:00:00Z with now 10:01:05Z gives 65. A future time
     * clamps to 0, and a missing or unparsable value gives 0.
     */
    private fun localDisplaySeconds(connectedAt: String?): Long = connectedAt
        ?.let { value ->
            runCatching {
                val started = Instant.parse(value).epochSecond
                (Instant.now().epochSecond - started).coerceAtLeast(0)
            }.getOrDefault(0)
        }
        ?: 0

    private fun updateMediaPermissionError(callId: Long, mediaType: String) {
        val current = continuation.current
        // Only a continuation holding this incoming call is hung up; other calls just get the
        // error.
        if (current != null && current.incomingCallId == callId) hangup(callId)
        val error = GlobalErrorPresenter.present(
            ApiResult.Failure(
                "CLIENT_MEDIA_PERMISSION_DENIED",
                if (mediaType == "video") {
                    "视频通话需要麦克风和摄像头权限，请在系统设置中允许后重新进入通话。"
                } else {
                    "语音通话需要麦克风权限，请在系统设置中允许后重新进入通话。"
                },
                null,
                null,
                false,
            ),
        )
        // The error goes to the voice or video screen and also sets its callId, so the screen
        // refers to the call that failed.
        mutableState.update { state ->
            if (mediaType == "video") {
                state.copy(
                    videoCall = state.videoCall.copy(
                        callId = callId,
                        busy = false,
                        error = error,
                    ),
                )
            } else {
                state.copy(
                    voiceCall = state.voiceCall.copy(
                        callId = callId,
                        busy = false,
                        error = error,
                    ),
                )
            }
        }
    }

    private fun hangup(callId: Long) {
        // The trace stops even for a duplicate hangup that returns below.
        CallConnectionTrace.stop(callId, "HANGUP")
        // A hangup already in progress for this call is ignored.
        if (!endingCallIds.add(callId)) {
            return
        }
        // The lease and join ownership are dropped synchronously, before the coroutine, so
        // continuation steps and the join see them gone at once.
        continuation.current
            ?.takeIf { it.incomingCallId == callId }
            ?.token
            ?.let { clearContinuation(it) }
        joinOwnership.current
            ?.takeIf { it.callId == callId }
            ?.let { joinOwnership.release(it.callId, it.generation) }
        // Local media is left before the server is told the call ended; a successful end starts
        // polling, whose terminal view then shows the result screen.
        viewModelScope.launch {
            finishLocalCall(callId)
            when (val result = repository.endCall(callId)) {
                is ApiResult.Success -> startCallPolling(callId)
                is ApiResult.Failure -> {
                    // A failed end removes the ending mark, so the user can hang up again.
                    endingCallIds.remove(callId)
                    handleFailure(result) { updateActiveCallError(it) }
                }
            }
        }
    }

    internal fun updateActiveCallError(error: PresentedError) {
        // The same error is written to all five call screens, whichever is shown, and each one
        // stops being busy.
        mutableState.update { state ->
            state.copy(
                callConfirm = state.callConfirm.copy(busy = false, error = error),
                incomingCall = state.incomingCall.copy(busy = false, error = error),
                voiceCall = state.voiceCall.copy(busy = false, error = error),
                videoCall = state.videoCall.copy(busy = false, error = error),
                callResult = state.callResult.copy(busy = false, error = error)
            )
        }
    }

    internal fun handleFailure(failure: ApiResult.Failure, update: (PresentedError) -> Unit) {
        // Session errors tear down call work and mark the session expired before the caller's
        // update runs; the update always receives the presented error.
        if (failure.errorCode in SESSION_ERRORS) {
            stopCallForSessionLoss()
            stopCallJobs()
            mutableState.update { state -> state.copy(sessionExpired = true) }
        }
        update(GlobalErrorPresenter.present(failure))
    }

    private fun closeToAuthorizedHome() {
        // Leaving to home resets the state to an empty one for the current role after alerts,
        // avatar loads and call jobs stop.
        stopAllIncomingCallAlerts()
        avatarLoadJob?.cancel()
        avatarLoadGeneration += 1
        stopCallJobs()
        incomingCallReturnSnapshot = null
        mutableState.update { state -> CommunicationUiState(role = state.role) }
    }

    private fun stopCallJobs() {
        // Only polling, the ticker and snapshot moderation stop here; the call, continuation and
        // service are left running.
        CallConnectionTrace.stopActive("JOBS_STOP")
        callPollingJob?.cancel()
        displayTickerJob?.cancel()
        stopVideoSnapshotModeration()
        callPollingJob = null
        displayTickerJob = null
    }

    override fun onCleared() {
        // Call teardown runs before the adapters are released.
        avatarLoadJob?.cancel()
        avatarLoadGeneration += 1
        stopCallForSessionLoss()
        stopCallJobs()
        managedSessionJob?.cancel()
        callAdapter.release()
        chatAdapter.release()
        super.onCleared()
    }

    /**
     * Result of one capture attempt: a server token asking for an immediate snapshot, and whether
     * sampling should stop because of a session error, stale state or a failure report that asked
     * to stop.
     */
    internal data class VideoSnapshotAttempt(
        val immediateSnapshotToken: String? = null,
        val sessionFailure: Boolean = false
    )
}
