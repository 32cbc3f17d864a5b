/*
 * Drives both sides of the matching flow: for one role it loads the wallet and the available-women
 * directory, fetches cover and profile photos, and creates, polls, retries or cancels random and
 * designated match requests; for the other it manages presence, heartbeats, offer polling and
 * accept or reject decisions. Screens send actions into the on*Action methods, and every result
 * lands in a single MutableStateFlow of MatchingUiState through copy-based updates. Long-running
 * work lives in Job fields that are cancelled before they are replaced. Late results are dropped
 * by comparing snapshots of the access token, profileGeneration or photoGeneration, the list
 * version and the list revision. Every failure goes through handleFailure, which on a session
 * error stops polling and resets the directory and profile state before the error is shown.
 */
package app.feature.matching

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.AvailableWomanData
import app.core.network.FemalePublicPhotoData
import app.core.network.MatchingRepository
import app.core.network.MatchingRequestData
import app.core.network.SecureTokenStore
import app.core.ui.GlobalErrorPresenter
import app.core.ui.PresentedError
import app.feature.female.FemaleHomeScreenAction
import app.feature.male.AvailableWomenScreenAction
import app.feature.male.AvailableWomenUiState
import app.feature.male.FemaleProfileScreenAction
import app.feature.male.FemaleProfileUiState
import app.feature.male.MaleHomeScreenAction
import app.feature.male.MaleHomeUiState
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

// View model that routes the user between the male and female screens and dispatches their actions.
class MatchingCoordinator(application: Application) : AndroidViewModel(application) {
    /**
     * enterMale and enterFemale call read() before any other work. currentAccessToken(), turned
     * into a string with orEmpty(), serves as the session identity in every staleness check in
     * this class.
     */
    private val tokenStore = SecureTokenStore(application.applicationContext)

    /**
     * Built with the same token store this coordinator reads and clears, so sign-out and session
     * checks act on the same token the repository was given.
     */
    private val repository = MatchingRepository.create(application.applicationContext, tokenStore)

    /**
     * Single source of UI state. Every change goes through update with copy, and update reruns its
     * lambda if another writer got in first, so each writer builds on the latest value instead of
     * overwriting fields it did not touch.
     */
    internal val mutableState = MutableStateFlow(MatchingUiState())

    /**
     * Read-only view for screens. The private methods below read the same flow through both this
     * and state.
     */
    val uiState: StateFlow<MatchingUiState> = mutableState.asStateFlow()

    /**
     * Loop started by startMatchPolling. It is cancelled when the random screen is left, before
     * any new request is created or resumed, on sign-out, and by handleFailure on a session error.
     */
    private var matchPollingJob: Job? = null

    /**
     * The directory page load that is running. While it is active, loadWomen drops new calls
     * instead of queueing them.
     */
    private var womenJob: Job? = null

    /**
     * The request started by loadProfile. It is cancelled by the next load, by Back, by a session
     * change in enterMale and by sign-out.
     */
    private var profileLoadJob: Job? = null

    /**
     * Job that preloads profile photos for the profile loaded last. It is cancelled and replaced
     * together with profileLoadJob.
     */
    private var profilePrefetchJob: Job? = null

    /**
     * Incremented on each loadProfile, on profile Back, on a session change and on sign-out.
     * Profile and photo coroutines capture it and discard their results once it has moved.
     * Example: loading A captures 5, the user opens B, which makes it 6, and A's late response
     * fails the 5 == 6 check and is ignored.
     */
    internal var profileGeneration = 0L
        private set

    /**
     * Cover-photo counterpart of profileGeneration. It changes only on a session change in
     * enterMale and on sign-out, so cover loads outlive profile navigation.
     */
    private var photoGeneration = 0L

    /**
     * Loop that calls pollOffer immediately and then every two seconds. It is stopped by
     * stopFemaleJobs.
     */
    private var femalePollingJob: Job? = null

    /**
     * Periodic heartbeat loop from scheduleHeartbeatIfNeeded. It is only launched while
     * presenceStatus is online_available.
     */
    private var heartbeatJob: Job? = null

    /**
     * The single currentMatchOffer request in flight. Its finally block resets it to null, so
     * pollOffer can tell that no request is running.
     */
    private var offerPollingJob: Job? = null

    /**
     * Disk cache for photos under the app cache directory. handleFailure clears it on a session
     * error.
     */
    internal val photoCache = DirectoryPhotoCache(File(application.cacheDir, "women_display_photos_v1"))

    /**
     * Caps concurrent cover-photo network fetches at three. Cache hits skip the permit entirely.
     */
    private val photoPermits = Semaphore(3)

    /**
     * Profile-detail photos are fetched strictly one at a time.
     */
    private val detailPermits = Semaphore(1)

    /**
     * Keys of cover loads in progress. add returning false rejects a duplicate launch, and each
     * coroutine removes its own key in finally. The set is only touched outside the
     * withContext(Dispatchers.IO) blocks, on viewModelScope's main dispatcher.
     */
    private val coverInFlight = linkedSetOf<String>()

    /**
     * In-flight keys for profile photos, with the same add, reject and finally-remove rule as
     * coverInFlight.
     */
    private val detailInFlight = linkedSetOf<String>()

    /**
     * Access token seen on the last enterMale. A different token on the next entry triggers the
     * reset of directory and profile state.
     */
    private var photoScope = ""

    /**
     * Female polling and heartbeat are stopped first so they do not keep running behind the male
     * screens, and any shown offer is dropped.
     */
    fun enterMale() {
        stopFemaleJobs()
        mutableState.update { it.copy(route = MatchingRoute.MALE_HOME, offer = null) }
        viewModelScope.launch {
            // Runs before currentAccessToken is consulted so the comparison below uses the stored
            // session rather than whatever was in memory before.
            tokenStore.read()
            val scope = tokenStore.currentAccessToken().orEmpty()
            // A different session must not see cached women or profile data of the previous one.
            if (scope != photoScope) {
                // Cancelling these jobs and bumping both generations makes any coroutine still
                // running for the old session fail its generation check even if it has already
                // passed its token check.
                womenJob?.cancel()
                profileLoadJob?.cancel()
                profilePrefetchJob?.cancel()
                profileGeneration += 1
                photoGeneration += 1
                // The in-flight keys of the old session are forgotten so their removal in finally
                // cannot interfere with the new session's bookkeeping.
                coverInFlight.clear()
                detailInFlight.clear()
                mutableState.update { it.copy(women = AvailableWomenUiState(), profile = FemaleProfileUiState()) }
                photoScope = scope
            }
            // Runs after the optional reset, so the home summary and women count come from the
            // current session.
            refreshMaleHome()
        }
    }

    /**
     * Only match polling is cancelled here. Directory and profile state stay as they are, and
     * presence is refreshed with offer polling started.
     */
    fun enterFemale() {
        matchPollingJob?.cancel()
        mutableState.update { it.copy(route = MatchingRoute.FEMALE_HOME) }
        viewModelScope.launch {
            tokenStore.read()
            refreshPresence(startPolling = true)
        }
    }

    /**
     * OpenConversations and OpenSettings are no-ops here. OpenWallet only sets an info message,
     * and SwitchAccount runs the male sign-out.
     */
    fun onMaleHomeAction(action: MaleHomeScreenAction) {
        when (action) {
            MaleHomeScreenAction.Refresh -> refreshMaleHome()
            MaleHomeScreenAction.RandomMatch -> createRandomMatch()
            MaleHomeScreenAction.OpenWomen -> openWomen()
            MaleHomeScreenAction.OpenConversations -> Unit
            MaleHomeScreenAction.OpenWallet -> mutableState.update {
                it.copy(maleHome = it.maleHome.copy(infoMessage = "钱包页面将在 F020 开放；当前仅展示服务端余额摘要。"))
            }
            MaleHomeScreenAction.OpenSettings -> Unit
            MaleHomeScreenAction.SwitchAccount -> signOut()
        }
    }

    fun onRandomAction(action: RandomMatchingScreenAction) {
        when (action) {
            RandomMatchingScreenAction.Retry -> retryMatch()
            RandomMatchingScreenAction.Cancel -> cancelMatch()
            is RandomMatchingScreenAction.OpenConversation -> {
                matchPollingJob?.cancel()
                mutableState.update {
                    it.copy(route = MatchingRoute.MALE_HOME, random = RandomMatchingUiState())
                }
            }
            RandomMatchingScreenAction.Back -> {
                // Back is honoured only when nothing is in flight and the request has settled.
                // While the request is pending, offering, or matched without a conversation id
                // yet, Back does nothing, so the user stays on the polling screen.
                val random = uiState.value.random
                if (!random.busy && !shouldKeepPolling(random.status, random.conversationId)) {
                    matchPollingJob?.cancel()
                    mutableState.update {
                        it.copy(route = MatchingRoute.MALE_HOME, random = RandomMatchingUiState())
                    }
                    refreshMaleHome()
                }
            }
        }
    }

    fun onWomenAction(action: AvailableWomenScreenAction) {
        when (action) {
            AvailableWomenScreenAction.Refresh -> loadWomen(reset = true)
            AvailableWomenScreenAction.LoadMore -> loadWomen(reset = false)
            // Only the route changes, so the list, cursor and cached covers are still there when
            // the user opens the directory again without a reset.
            AvailableWomenScreenAction.Back -> mutableState.update {
                it.copy(route = MatchingRoute.MALE_HOME)
            }
            is AvailableWomenScreenAction.Select -> openProfile(action.femaleId)
        }
    }

    fun onProfileAction(action: FemaleProfileScreenAction) {
        when (action) {
            // Bumping the generation makes a late profile response or photo fetch fail its
            // generation check even if its job has already passed a suspension point.
            FemaleProfileScreenAction.Back -> {
                profileLoadJob?.cancel()
                profilePrefetchJob?.cancel()
                profileGeneration += 1
                mutableState.update { it.copy(route = MatchingRoute.AVAILABLE_WOMEN) }
            }
            FemaleProfileScreenAction.Refresh -> {
                val profile = uiState.value.profile
                // Refresh needs both a profile id and the list version it was opened with; without
                // them it is a no-op.
                if (profile.femaleId != null && profile.listVersion.isNotBlank()) {
                    loadProfile(profile.femaleId, profile.listVersion)
                }
            }
            is FemaleProfileScreenAction.LoadPhoto -> {
                val profile = uiState.value.profile
                // This return leaves onProfileAction itself when no profile is loaded. Photo ids
                // that are not part of the loaded profile are ignored.
                val femaleId = profile.femaleId ?: return
                val photos = profile.profile?.photos.orEmpty()
                if (photos.any { it.photoId == action.photoId }) {
                    loadProfilePhotos(femaleId, profile.listVersion, listOf(action.photoId))
                }
            }
            is FemaleProfileScreenAction.DesignatedMatch -> createDirectMatch(action.femaleId)
            is FemaleProfileScreenAction.OpenConversation -> Unit
        }
    }

    fun onFemaleHomeAction(action: FemaleHomeScreenAction) {
        when (action) {
            // Manual refresh also (re)starts offer polling.
            FemaleHomeScreenAction.Refresh -> refreshPresence(startPolling = true)
            is FemaleHomeScreenAction.AvailabilityChange -> {
                if (action.enabled) enableAvailability() else disableAvailability()
            }
            // Manual heartbeat; heartbeat() itself does nothing unless the user is
            // online_available.
            FemaleHomeScreenAction.Heartbeat -> heartbeat()
            FemaleHomeScreenAction.OpenConversations -> Unit
            is FemaleHomeScreenAction.OpenConversation -> Unit
            FemaleHomeScreenAction.OpenSettings -> Unit
            FemaleHomeScreenAction.SwitchAccount -> signOutFemale()
        }
    }

    fun onOfferAction(action: MatchOfferScreenAction) {
        when (action) {
            // Polls once now; pollOffer skips the poll while a decision is in flight or the offer
            // is already resolved.
            MatchOfferScreenAction.Refresh -> pollOffer()
            is MatchOfferScreenAction.Accept -> respondOffer(action.offerId, accept = true)
            is MatchOfferScreenAction.Reject -> respondOffer(action.offerId, accept = false)
            // Resends the last decision that failed, or polls again when there is none to resend.
            MatchOfferScreenAction.Retry -> retryOfferDecision()
            MatchOfferScreenAction.Dismiss -> dismissResolvedOffer()
        }
    }

    /**
     * Called once the accepted conversation has been consumed. The update clears the offer only if
     * it still carries the same conversation id, so an offer replaced in the meantime survives.
     * Presence is then refreshed and offer polling restarted.
     */
    fun consumeAcceptedOffer() {
        val conversationId = uiState.value.offer?.acceptedConversationId ?: return
        mutableState.update {
            if (it.offer?.acceptedConversationId == conversationId) it.copy(offer = null) else it
        }
        refreshPresence(startPolling = true)
    }

    private companion object {
        /**
         * Error codes meaning the session can no longer be used. handleFailure resets state on
         * them, and the match polling loop stops when it sees one.
         */
        val SESSION_ERRORS = setOf(
            "AUTHENTICATION_REQUIRED", "INVALID_TOKEN", "SESSION_EXPIRED",
            "SESSION_REVOKED", "TOKEN_DEVICE_MISMATCH",
        )
    }

    /**
     * The wallet and women requests run one after the other. A wallet failure wins and only the
     * first failure is reported. On success the whole MaleHomeUiState is rebuilt, so busy, error
     * and infoMessage take that type's defaults.
     */
    private fun refreshMaleHome() {
        viewModelScope.launch {
            mutableState.update { it.copy(maleHome = it.maleHome.copy(busy = true, infoMessage = null, error = null)) }
            val walletResult = repository.wallet()
            // Called without a cursor, so availableWomenCount is the size of the first page only,
            // not a total across pages.
            val women = repository.availableWomen()
            when {
                walletResult is ApiResult.Failure -> handleFailure(walletResult) { error -> mutableState.update { it.copy(maleHome = it.maleHome.copy(busy = false, error = error)) } }
                women is ApiResult.Failure -> handleFailure(women) { error -> mutableState.update { it.copy(maleHome = it.maleHome.copy(busy = false, error = error)) } }
                else -> {
                    // These casts cannot fail: both Failure cases are handled by the branches
                    // above.
                    val wallet = (walletResult as ApiResult.Success).data
                    val womenList = (women as ApiResult.Success).data
                    mutableState.update {
                        it.copy(
                            maleHome = MaleHomeUiState(
                                availableBalance = wallet.availableBalance,
                                reservedBalance = wallet.reservedBalance,
                                availableWomenCount = womenList.items.size,
                                priceVersion = wallet.pricing.priceVersion,
                            ),
                        )
                    }
                }
            }
        }
    }

    private fun createRandomMatch() {
        // The old loop is cancelled before the new request is sent so that it cannot overwrite
        // random with the previous request's status.
        matchPollingJob?.cancel()
        viewModelScope.launch {
            // The route switches immediately and random is rebuilt with status creating, which
            // drops any requestId, error or flags of an earlier attempt.
            mutableState.update { it.copy(route = MatchingRoute.RANDOM_MATCHING, random = RandomMatchingUiState(status = "creating", busy = true)) }
            when (val result = repository.createRandomMatch()) {
                is ApiResult.Failure -> handleFailure(result) { error ->
                    mutableState.update { it.copy(random = it.random.copy(status = "failed", canRetry = true, busy = false, error = error)) }
                }
                is ApiResult.Success -> applyMatchingRequest(result.data, startPolling = true)
            }
        }
    }

    /**
     * Maps a server request onto RandomMatchingUiState. It rebuilds the whole random state, which
     * resets busy and error, forces the route to RANDOM_MATCHING, and then decides whether polling
     * should stop, continue or restart.
     */
    private fun applyMatchingRequest(data: MatchingRequestData, startPolling: Boolean) {
        // Cancel is offered only while the request is pending or offering.
        val active = data.status in setOf("pending", "offering")
        val continuePolling = shouldKeepPolling(data.status, data.conversationId)
        // Statuses not listed, such as pending, fall through to the still-searching message.
        val message = when (data.status) {
            "offering" -> "已经找到一个人，正在等待回应。"
            "matched" -> "连接已经建立，即将进入聊天。"
            "rejected" -> "这次没有连上，可以再试一次。"
            "cancelled" -> "这次匹配已取消。"
            "expired", "failed" -> "暂无可匹配用户。"
            else -> "正在寻找合适的人。"
        }
        mutableState.update {
            it.copy(
                route = MatchingRoute.RANDOM_MATCHING,
                random = RandomMatchingUiState(
                    requestId = data.requestId,
                    mode = data.mode,
                    status = data.status,
                    canCancel = active,
                    canRetry = data.status in setOf("failed", "expired", "cancelled", "rejected"),
                    message = message,
                    expiresAt = data.expiresAt,
                    offerExpiresAt = data.offerExpiresAt,
                    relationshipId = data.relationshipId,
                    conversationId = data.conversationId,
                ),
            )
        }
        // Example: matched with conversationId 42 stops polling, while matched with a null
        // conversationId keeps polling until the id arrives. When called from the loop itself
        // (startPolling false), that loop is still active, so no second loop is started.
        if (!continuePolling) {
            matchPollingJob?.cancel()
        } else if (startPolling || matchPollingJob?.isActive != true) {
            startMatchPolling(data.requestId)
        }
    }

    // Polls the request every two seconds until it settles or the session is no longer valid.
    private fun startMatchPolling(requestId: Long) {
        // Starting a new loop always cancels the previous one, so at most one request is polled at
        // a time.
        matchPollingJob?.cancel()
        matchPollingJob = viewModelScope.launch {
            while (isActive) {
                // The wait comes before the first poll because the caller has just applied a fresh
                // response.
                delay(2_000)
                when (val result = repository.matchingRequest(requestId)) {
                    is ApiResult.Success -> {
                        // startPolling false keeps applyMatchingRequest from restarting this very
                        // loop.
                        applyMatchingRequest(result.data, startPolling = false)
                        // When the request settles, applyMatchingRequest has already cancelled
                        // this job, and the break ends the loop immediately as well.
                        if (!shouldKeepPolling(result.data.status, result.data.conversationId)) break
                    }
                    is ApiResult.Failure -> {
                        // Non-session failures leave the loop running, so the same request is
                        // asked for again after the next two-second wait.
                        handleFailure(result) { error ->
                            mutableState.update { it.copy(random = it.random.copy(busy = false, error = error)) }
                        }
                        // A session error also ends polling; handleFailure has already cancelled
                        // matchPollingJob, which is this job.
                        if (result.errorCode in SESSION_ERRORS) break
                    }
                }
            }
        }
    }

    /**
     * Picks one of three paths. A request that is still live, for example pending with requestId
     * 7, is resumed instead of being duplicated. A designated attempt is recreated for the same
     * profile. Anything else starts a new random match.
     */
    private fun retryMatch() {
        val random = mutableState.value.random
        val requestId = random.requestId
        if (requestId != null && shouldKeepPolling(random.status, random.conversationId)) {
            resumeMatchRequest(requestId)
        } else if (random.mode == "designated") {
            retryDesignatedMatch()
        } else {
            createRandomMatch()
        }
    }

    /**
     * Fetches the request once right away and then restarts the loop through applyMatchingRequest
     * with startPolling true. On failure the loop stays stopped until the next retry.
     */
    private fun resumeMatchRequest(requestId: Long) {
        matchPollingJob?.cancel()
        viewModelScope.launch {
            mutableState.update {
                it.copy(random = it.random.copy(busy = true, error = null))
            }
            when (val result = repository.matchingRequest(requestId)) {
                is ApiResult.Success -> applyMatchingRequest(result.data, startPolling = true)
                is ApiResult.Failure -> handleFailure(result) { presentedError ->
                    mutableState.update {
                        it.copy(random = it.random.copy(busy = false, error = presentedError))
                    }
                }
            }
        }
    }

    /**
     * A designated retry needs the profile id and list version that are still in profile state.
     * Without them the user is sent back to a freshly reloaded directory with the random state
     * cleared.
     */
    private fun retryDesignatedMatch() {
        val profile = mutableState.value.profile
        val femaleId = profile.femaleId
        if (femaleId == null || profile.listVersion.isBlank()) {
            matchPollingJob?.cancel()
            mutableState.update {
                it.copy(
                    route = MatchingRoute.AVAILABLE_WOMEN,
                    random = RandomMatchingUiState(),
                )
            }
            loadWomen(reset = true)
            return
        }
        matchPollingJob?.cancel()
        viewModelScope.launch {
            mutableState.update {
                it.copy(
                    route = MatchingRoute.RANDOM_MATCHING,
                    random = RandomMatchingUiState(
                        mode = "designated",
                        status = "creating",
                        canRetry = false,
                        busy = true,
                    ),
                )
            }
            // Reuses the list version the profile was opened with; the server may reject it as
            // stale, which ends in the failed state below.
            when (
                val result = repository.createDirectMatch(
                    femaleId = femaleId,
                    listVersion = profile.listVersion,
                )
            ) {
                is ApiResult.Success -> applyMatchingRequest(result.data, startPolling = true)
                is ApiResult.Failure -> handleFailure(result) { presentedError ->
                    mutableState.update {
                        // The failure keeps mode designated, so a further Retry comes back to this
                        // method instead of starting a random match.
                        it.copy(
                            random = it.random.copy(
                                mode = "designated",
                                status = "failed",
                                canRetry = true,
                                busy = false,
                                error = presentedError,
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * A null or unknown status gives false. Only pending, offering, or matched without a
     * conversation id count as still live.
     */
    private fun shouldKeepPolling(status: String?, conversationId: Long?): Boolean {
        return status in setOf("pending", "offering") ||
            (status == "matched" && conversationId == null)
    }

    private fun cancelMatch() {
        // Without a request id there is nothing to cancel, so the call is ignored.
        val requestId = mutableState.value.random.requestId ?: return
        viewModelScope.launch {
            mutableState.update {
                it.copy(random = it.random.copy(busy = true, error = null))
            }
            // The server's reply is applied without forcing a restart; a settled status such as
            // cancelled stops polling and enables Retry.
            when (val result = repository.cancelMatchingRequest(requestId)) {
                is ApiResult.Success -> applyMatchingRequest(result.data, startPolling = false)
                is ApiResult.Failure -> handleFailure(result) { presentedError ->
                    mutableState.update {
                        it.copy(random = it.random.copy(busy = false, error = presentedError))
                    }
                }
            }
        }
    }

    private fun openWomen() {
        // Opening the directory always reloads from the first page.
        mutableState.update { it.copy(route = MatchingRoute.AVAILABLE_WOMEN) }
        loadWomen(reset = true)
    }

    private fun loadWomen(reset: Boolean) {
        // reset starts from a null cursor. A LoadMore with no stored nextCursor means the list end
        // was reached and returns at once.
        val cursor = if (reset) null else mutableState.value.women.nextCursor
        if (!reset && cursor == null) {
            return
        }
        // Only one directory load runs at a time; a Refresh issued during a LoadMore is dropped,
        // not deferred.
        if (womenJob?.isActive == true) {
            return
        }
        // Captured before the request so the response can be checked against the session that
        // asked for it.
        val requestVersion = tokenStore.currentAccessToken().orEmpty()
        womenJob = viewModelScope.launch {
            mutableState.update { it.copy(women = it.women.copy(busy = true, error = null)) }
            when (val result = repository.availableWomen(cursor)) {
                is ApiResult.Success -> {
                    // Ignore the response if the session changed while it was loading.
                    if (requestVersion != tokenStore.currentAccessToken().orEmpty()) {
                        return@launch
                    }
                    val items = result.data.items
                    val incomingListVersion = result.data.listVersion
                    mutableState.update {
                        // A LoadMore page whose listVersion differs from the stored one means the
                        // server list changed. The page then replaces the items instead of being
                        // merged, and revision goes up. Example: stored v1 and an incoming page v2
                        // give only that page's items and revision + 1.
                        val listChanged = !reset &&
                            it.women.listVersion.isNotBlank() &&
                            it.women.listVersion != incomingListVersion
                        val nextItems = when {
                            reset || listChanged -> items
                            else -> mergeWomen(it.women.items, items)
                        }
                        it.copy(
                            women = AvailableWomenUiState(
                                items = nextItems,
                                nextCursor = result.data.nextCursor,
                                listVersion = incomingListVersion,
                                revision = it.women.revision + if (reset || listChanged) 1 else 0,
                                // Keep cached cover photos only for women whose cover photo is unchanged.
                                coverPhotoBytes = it.women.coverPhotoBytes.filterKeys { womanId ->
                                    nextItems.any { woman ->
                                        woman.userId == womanId &&
                                            it.women.items.any { current ->
                                                current.userId == womanId &&
                                                    current.coverPhotoId == woman.coverPhotoId
                                            }
                                    }
                                },
                                coverPhotoFinished = it.women.coverPhotoFinished.filterTo(mutableSetOf()) { womanId ->
                                    womanId in it.women.coverPhotoBytes &&
                                        nextItems.any { woman ->
                                            woman.userId == womanId &&
                                                it.women.items.any { current ->
                                                    current.userId == womanId &&
                                                        current.coverPhotoId == woman.coverPhotoId
                                                }
                                        }
                                },
                            ),
                        )
                    }
                    // Only the new page's items are passed in; loadCoverPhotos skips women whose
                    // cover is already finished.
                    loadCoverPhotos(items, incomingListVersion)
                }
                is ApiResult.Failure -> handleFailure(result) { presentedError ->
                    mutableState.update {
                        it.copy(women = it.women.copy(busy = false, error = presentedError))
                    }
                }
            }
        }
    }

    /**
     * A second read-only view of the same flow; the photo methods read current values through it.
     */
    val state: StateFlow<MatchingUiState> = mutableState.asStateFlow()

    /**
     * Concatenates and keeps the first entry per userId, so an existing entry wins over a
     * duplicate from the new page and order is preserved. Example: current [1, 2] and incoming [2,
     * 3] give [1, 2, 3] with the old 2.
     */
    private fun mergeWomen(
        current: List<AvailableWomanData>,
        incoming: List<AvailableWomanData>,
    ): List<AvailableWomanData> {
        val seen = mutableSetOf<Long>()
        return (current + incoming).filter { seen.add(it.userId) }
    }

    private fun loadCoverPhotos(items: List<AvailableWomanData>, listVersion: String) {
        // The revision is captured once for the whole batch; every launched load compares against
        // it before writing.
        val revision = state.value.women.revision
        items.forEach { woman ->
            if (state.value.women.coverPhotoFinished.contains(woman.userId)) return@forEach
            val accessToken = tokenStore.currentAccessToken().orEmpty()
            val epoch = photoGeneration
            // One in-flight request per session, photo, list snapshot and generation.
            val requestKey = "$accessToken:${woman.userId}:${woman.coverPhotoId}:$listVersion:$revision:$epoch"
            // A duplicate launch for the same key returns without starting a coroutine.
            if (!coverInFlight.add(requestKey)) return@forEach
            viewModelScope.launch {
                try {
                    // The cache lookup runs on the IO dispatcher with the token snapshot. A
                    // non-null hit becomes a Success without taking a permit or calling the
                    // network.
                    val cached = withContext(Dispatchers.IO) { lookupCoverPhoto(accessToken, woman) }
                    val result = cached?.let { ApiResult.Success(it, "cached-photo") } ?: photoPermits.withPermit {
                        val currentToken = tokenStore.currentAccessToken().orEmpty()
                        // Checked again after acquiring a permit, because waiting behind three
                        // other fetches can outlast a session change, sign-out, list reload or new
                        // page revision. A null result ends the coroutine below without touching
                        // state.
                        if (
                            epoch != photoGeneration ||
                            currentToken != accessToken ||
                            state.value.women.revision != revision ||
                            state.value.women.listVersion != listVersion
                        ) {
                            return@withPermit null
                        }
                        repository.femaleCoverPhoto(woman.userId, woman.coverPhotoId, listVersion)
                    } ?: return@launch
                    // Only successful network results are written to the cache, and only if the
                    // session and photo generation are still the ones captured.
                    if (result is ApiResult.Success && epoch == photoGeneration && accessToken == tokenStore.currentAccessToken().orEmpty()) {
                        withContext(Dispatchers.IO) { cacheCoverPhoto(accessToken, woman, result) }
                    }
                    // After the IO write, the session is checked again before state is touched,
                    // since sign-out may have happened during it.
                    if (epoch != photoGeneration || accessToken != tokenStore.currentAccessToken().orEmpty()) return@launch
                    when (result) {
                        is ApiResult.Success -> mutableState.update {
                            // A response for an older list version or revision is dropped, leaving
                            // state as it is.
                            if (it.women.listVersion != listVersion || it.women.revision != revision) {
                                it
                            } else {
                                it.copy(
                                    women = it.women.copy(
                                        coverPhotoBytes = it.women.coverPhotoBytes + (woman.userId to result.data),
                                        coverPhotoFinished = it.women.coverPhotoFinished + woman.userId,
                                    ),
                                )
                            }
                        }
                        is ApiResult.Failure -> {
                            // A stale list triggers one reload, but only if the state still shows
                            // the same list snapshot and no load is running. Further stale covers
                            // from the same batch find busy set or womenJob active and do nothing.
                            if (result.errorCode == "AVAILABLE_LIST_STALE") {
                                val women = state.value.women
                                if (
                                    women.listVersion == listVersion &&
                                    women.revision == revision &&
                                    !women.busy
                                ) {
                                    loadWomen(reset = true)
                                }
                            } else mutableState.update {
                                if (it.women.listVersion != listVersion || it.women.revision != revision) it
                                else it.copy(women = it.women.copy(coverPhotoFinished = it.women.coverPhotoFinished + woman.userId))
                            }
                        }
                    }
                } finally {
                    // Runs on success, early return and cancellation alike, so a key never blocks
                    // a later load.
                    coverInFlight.remove(requestKey)
                }
            }
        }
    }

    private fun openProfile(femaleId: Long) {
        // Profiles are opened against the directory's list version; before the first list load it
        // is blank and the selection is ignored.
        val listVersion = state.value.women.listVersion
        if (listVersion.isBlank()) return
        mutableState.update { it.copy(route = MatchingRoute.FEMALE_PROFILE) }
        loadProfile(femaleId, listVersion)
    }


    /**
     * Cancels earlier profile work, claims a new generation and resets the profile state to the
     * new id with busy set, which also drops photos of the previous profile. After the response it
     * checks generation, token, route and id before applying anything. Success then schedules the
     * photo preload, while availability error codes become a message instead of an error.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod", "ReturnCount")
    private fun loadProfile(femaleId: Long, listVersion: String) {
        profilePrefetchJob?.cancel()
        profileLoadJob?.cancel()
        // Pre-increment: this load owns the new value, and any older coroutine that captured a
        // smaller one fails its check.
        val generation = ++profileGeneration
        val requestToken = tokenStore.currentAccessToken().orEmpty()
        profileLoadJob = viewModelScope.launch {
            mutableState.update { it.copy(profile = FemaleProfileUiState(femaleId = femaleId, listVersion = listVersion, busy = true)) }
            val response = repository.femaleProfile(femaleId, listVersion)
            // Ignore the result if a newer request, another session or another screen has taken over.
            if (generation != profileGeneration || requestToken != tokenStore.currentAccessToken().orEmpty() || mutableState.value.route != MatchingRoute.FEMALE_PROFILE || mutableState.value.profile.femaleId != femaleId) return@launch
            when (response) {
                is ApiResult.Success -> {
                    val data = response.data
                    mutableState.update {
                        it.copy(profile = FemaleProfileUiState(
                            femaleId = femaleId,
                            listVersion = listVersion,
                            profile = data.femaleProfile,
                            presenceVersion = data.presenceVersion,
                            eligibleHint = data.eligibleHint,
                            presenceStatus = data.presenceStatus,
                            canInvite = data.canInvite,
                            conversationId = data.conversationId,
                        ))
                    }
                    // Preloads at most six photos ordered by sortOrder, with photoId breaking
                    // ties. Example: sortOrder 2, 1, 1 with ids 9, 7, 3 gives 3, 7, 9.
                    preloadProfilePhotos(femaleId, listVersion, data.femaleProfile.photos.sortedWith(compareBy<FemalePublicPhotoData> { it.sortOrder }.thenBy { it.photoId }).take(6).map(FemalePublicPhotoData::photoId))
                }
                is ApiResult.Failure -> profileAvailabilityMessage(response.errorCode)?.let { message ->
                    mutableState.update { state -> state.copy(profile = state.profile.copy(availabilityMessage = message, busy = false, error = null)) }
                } ?: handleFailure(response) { presentedError ->
                    mutableState.update { state -> state.copy(profile = state.profile.copy(busy = false, error = presentedError)) }
                }
            }
        }
    }

    /**
     * Captures the current profileGeneration and hands the ids, that snapshot, the profile id and
     * the list version to the four-argument overload inside a job that the next load or Back
     * cancels.
     */
    private fun preloadProfilePhotos(femaleId: Long, listVersion: String, photoIds: List<Long>) {
        profilePrefetchJob?.cancel()
        val generation = profileGeneration
        profilePrefetchJob = viewModelScope.launch { preloadProfilePhotos(photoIds, generation, femaleId, listVersion) }
    }

    /**
     * Launches one coroutine per photo that has no bytes yet and no load already running under the
     * same key. Each load uses the cache or the network and writes bytes or a finished mark into
     * the profile state.
     */
    internal fun loadProfilePhotos(femaleId: Long, listVersion: String, photoIds: List<Long>) {
        photoIds.forEach { photoId ->
            if (mutableState.value.profile.photoBytes.containsKey(photoId)) return@forEach
            // Snapshots taken per photo, before launch, are what the later checks compare against.
            val generation = profileGeneration
            val ownerTokenSnapshot = tokenStore.currentAccessToken().orEmpty()
            // One in-flight load per token, photo, list version and profile generation.
            val key = "$ownerTokenSnapshot:$femaleId:$photoId:$listVersion:$generation"
            if (!detailInFlight.add(key)) return@forEach
            viewModelScope.launch {
                try {
            // A cache hit skips the permit and the network; the lookup is keyed by token snapshot
            // and photo id.
            val cached = withContext(Dispatchers.IO) {
                lookupProfilePhoto(ownerTokenSnapshot, photoId)
            }
            val result = cached?.let { ApiResult.Success(it, "cached-photo") } ?: run {
                detailPermits.withPermit {
                    // Checked after acquiring the single permit, because the wait may outlast a
                    // navigation or session change. The return@launch releases the permit on the
                    // way out, and the finally below removes the key.
                    if ((
                            generation != profileGeneration ||
                                ownerTokenSnapshot != tokenStore.currentAccessToken().orEmpty() ||
                                mutableState.value.route != MatchingRoute.FEMALE_PROFILE
                            )
                    ) return@launch
                    repository.femaleProfilePhoto(femaleId, photoId, listVersion)
                }
            }
            // Only successful results are stored, and only while the generation and session still
            // match.
            if (result is ApiResult.Success &&
                generation == profileGeneration &&
                ownerTokenSnapshot == tokenStore.currentAccessToken().orEmpty()
            ) {
                withContext(Dispatchers.IO) {
                    storeProfilePhoto(ownerTokenSnapshot, photoId, result)
                }
            }
            // Rechecked after the IO write, since the profile or session may have changed during
            // it.
            if (generation != profileGeneration ||
                ownerTokenSnapshot != tokenStore.currentAccessToken().orEmpty()
            ) return@launch
            if (result is ApiResult.Success) {
                mutableState.update {
                    val profile = it.profile
                    // Ignores bytes for a different profile or list version even within the same
                    // generation.
                    if (profile.femaleId != femaleId || profile.listVersion != listVersion) return@update it
                    it.copy(profile = profile.copy(
                        photoBytes = profile.photoBytes + (photoId to result.data),
                        photoFinished = profile.photoFinished + photoId
                    ))
                }
            } else if (result is ApiResult.Failure) {
                // Availability errors mark the photo finished and surface the message on the
                // profile screen.
                val availableMessage = profileAvailabilityMessage(result.errorCode)
                if (availableMessage != null) {
                    mutableState.update {
                        val profile = it.profile
                        if (profile.femaleId != femaleId || profile.listVersion != listVersion) return@update it
                        it.copy(profile = profile.copy(
                            photoFinished = profile.photoFinished + photoId,
                            availabilityMessage = availableMessage,
                            busy = false,
                            error = null
                        ))
                    }
                } else {
                // Other failures only mark the photo finished; no error is shown for a single
                // photo.
                mutableState.update {
                    val profile = it.profile
                    if (profile.femaleId != femaleId || profile.listVersion != listVersion) return@update it
                    it.copy(profile = profile.copy(photoFinished = profile.photoFinished + photoId))
                }
                }
            }
                } finally {
                    detailInFlight.remove(key)
                }
            }
        }
    }

    private fun createDirectMatch(femaleId: Long) {
        // The list version comes from profile state, i.e. the list the profile was opened with,
        // not the current directory.
        val requestListVersion = mutableState.value.profile.listVersion
        // Invites are blocked without a list version, when the server said the user cannot invite,
        // or when a conversation already exists.
        if (requestListVersion.isBlank() ||
            !mutableState.value.profile.canInvite ||
            mutableState.value.profile.conversationId != null
        ) {
            return
        }
        viewModelScope.launch {
            mutableState.update {
                it.copy(profile = it.profile.copy(busy = true, error = null))
            }
            // On success applyMatchingRequest moves the user to the matching screen and starts
            // polling.
            when (val result = repository.createDirectMatch(femaleId, requestListVersion)) {
                is ApiResult.Success -> applyMatchingRequest(result.data, startPolling = true)

                is ApiResult.Failure -> {
                    val availableMessage = profileAvailabilityMessage(result.errorCode)
                    if (availableMessage != null) {
                        mutableState.update {
                            it.copy(profile = it.profile.copy(
                                busy = false,
                                availabilityMessage = availableMessage,
                                error = null
                            ))
                        }
                    } else {
                        handleFailure(result) { error ->
                            mutableState.update {
                                it.copy(profile = it.profile.copy(busy = false, error = error))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the presence fields, then reschedules the heartbeat from the new status. Offer
     * polling restarts only when startPolling is true.
     */
    private fun refreshPresence(startPolling: Boolean) {
        viewModelScope.launch {
            mutableState.update {
                it.copy(femaleHome = it.femaleHome.copy(busy = true, error = null))
            }
            when (val result = repository.presence()) {
                is ApiResult.Failure -> handleFailure(result) { error ->
                    mutableState.update {
                        it.copy(femaleHome = it.femaleHome.copy(busy = false, error = error))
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
                                busy = false,
                            ),
                        )
                    }
                    // Reads the status just written, so a status other than online_available
                    // leaves the heartbeat cancelled.
                    scheduleHeartbeatIfNeeded()
                    if (startPolling) startFemalePolling()
                }
            }
        }
    }

    /**
     * Two requests in order: enabling presence yields a version, which is then used to set the
     * user available. A failure in the first step stops there with the error shown.
     */
    private fun enableAvailability() {
        viewModelScope.launch {
            mutableState.update {
                it.copy(femaleHome = it.femaleHome.copy(busy = true, error = null))
            }
            val enableResult = repository.enablePresence()
            val enableData = when (enableResult) {
                is ApiResult.Failure -> {
                    handleFailure(enableResult) { error ->
                        mutableState.update { it.copy(femaleHome = it.femaleHome.copy(busy = false, error = error)) }
                    }
                    return@launch
                }
                is ApiResult.Success -> enableResult.data
            }
            // The version from the enable step is passed on; the heartbeat due time returned here
            // becomes nextHeartbeatAt.
            when (val heartbeatResult = repository.setPresenceAvailable(enableData.presenceVersion)) {
                is ApiResult.Failure -> handleFailure(heartbeatResult) { error ->
                    mutableState.update { it.copy(femaleHome = it.femaleHome.copy(busy = false, error = error)) }
                }
                is ApiResult.Success -> {
                    val data = heartbeatResult.data
                    mutableState.update {
                        it.copy(
                            femaleHome = it.femaleHome.copy(
                                presenceStatus = data.presenceStatus,
                                presenceVersion = data.presenceVersion,
                                nextHeartbeatAt = data.heartbeatDueAt,
                                busy = false,
                            ),
                        )
                    }
                    // Scheduling comes after the state update because scheduleHeartbeatIfNeeded
                    // reads presenceStatus from state.
                    scheduleHeartbeatIfNeeded()
                    startFemalePolling()
                }
            }
        }
    }

    private fun heartbeat() {
        // The presence version is snapshotted before launching, so the request carries the version
        // the status check saw.
        val currentHome = mutableState.value.femaleHome
        if (currentHome.presenceStatus != "online_available") return
        viewModelScope.launch {
            when (val result = repository.heartbeat(currentHome.presenceVersion)) {
                is ApiResult.Failure -> {
                    handleFailure(result) { error ->
                        mutableState.update {
                            it.copy(femaleHome = it.femaleHome.copy(error = error))
                        }
                    }
                    // A version conflict refreshes presence to obtain the current version, without
                    // restarting offer polling.
                    if (result.errorCode == "PRESENCE_VERSION_CONFLICT") refreshPresence(startPolling = false)
                }
                is ApiResult.Success -> {
                    val data = result.data
                    mutableState.update {
                        it.copy(
                            femaleHome = it.femaleHome.copy(
                                presenceStatus = data.presenceStatus,
                                presenceVersion = data.presenceVersion,
                                nextHeartbeatAt = data.nextHeartbeatAt,
                                error = null,
                            ),
                        )
                    }
                }
            }
        }
    }

    private fun disableAvailability() {
        viewModelScope.launch {
            // The heartbeat is stopped before the request whatever its outcome, so after a failure
            // it stays stopped even though presence may still be on. Offer polling is left
            // running.
            heartbeatJob?.cancel()
            when (val result = repository.disablePresence(reason = "user_toggle_off")) {
                is ApiResult.Failure -> handleFailure(result) { error ->
                    mutableState.update {
                        it.copy(femaleHome = it.femaleHome.copy(error = error))
                    }
                }
                is ApiResult.Success -> mutableState.update {
                    // On success any shown offer is dropped along with the heartbeat due time.
                    it.copy(
                        femaleHome = it.femaleHome.copy(
                            presenceStatus = result.data.presenceStatus,
                            presenceVersion = result.data.presenceVersion,
                            nextHeartbeatAt = null,
                        ),
                        offer = null,
                    )
                }
            }
        }
    }

    private fun scheduleHeartbeatIfNeeded() {
        // Always cancels first, so at most one heartbeat loop exists, and none is left when the
        // status is not online_available.
        heartbeatJob?.cancel()
        val status = mutableState.value.femaleHome.presenceStatus
        if (status != "online_available") return
        // Sends a heartbeat every 45 seconds for as long as the user stays available.
        heartbeatJob = viewModelScope.launch {
            while (isActive) {
                delay(45_000)
                // The status is checked on every tick, so going offline ends the loop at the next
                // wake-up.
                if (mutableState.value.femaleHome.presenceStatus != "online_available") break
                heartbeat()
            }
        }
    }

    /**
     * Polls immediately, then every two seconds. Overlap is prevented by pollOffer's own checks,
     * not by this loop.
     */
    private fun startFemalePolling() {
        femalePollingJob?.cancel()
        femalePollingJob = viewModelScope.launch {
            while (isActive) {
                pollOffer()
                delay(2000L)
            }
        }
    }

    private fun pollOffer() {
        val currentOffer = mutableState.value.offer
        // While a decision is being sent or the offer is already resolved, polling would overwrite
        // it, so nothing is fetched.
        if (currentOffer?.busy == true || currentOffer?.resolution != null) {
            return
        }
        // Only one offer request at a time; a tick that lands during a slow request is skipped.
        if (offerPollingJob?.isActive == true) {
            return
        }
        offerPollingJob = viewModelScope.launch {
            try {
                when (val result = repository.currentMatchOffer()) {
                    is ApiResult.Failure -> handleFailure(result) { presented ->
                        mutableState.update { state ->
                            val shownOffer = state.offer
                            if (shownOffer != null) {
                                state.copy(offer = shownOffer.copy(error = presented))
                            } else {
                                state.copy(femaleHome = state.femaleHome.copy(error = presented))
                            }
                        }
                    }
                    is ApiResult.Success -> {
                        // Rechecked after the network call, because a decision may have started
                        // while the request was running.
                        val activeOffer = mutableState.value.offer
                        if (activeOffer?.busy == true || activeOffer?.resolution != null) {
                            return@launch
                        }
                        val offer = result.data.offer
                        // Each poll that returns an offer rebuilds the offer state, recomputing
                        // remainingSeconds and clearing any earlier error.
                        if (offer != null) {
                            mutableState.update { state ->
                                state.copy(
                                    offer = MatchOfferUiState(
                                        offerId = offer.offerId,
                                        requestId = offer.requestId,
                                        mode = offer.mode,
                                        expiresAt = offer.expiresAt,
                                        maleNickname = offer.maleNickname ?: "一位新朋友",
                                        remainingSeconds = secondsRemaining(offer.expiresAt),
                                        providerMode = "dev_mock",
                                        maleAvatarUrl = offer.maleAvatarUrl
                                    )
                                )
                            }
                            // Presence is refreshed without restarting polling, because this job
                            // is already part of the polling cycle.
                            refreshPresence(startPolling = false)
                        } else if (activeOffer != null) {
                            // The server no longer reports the offer shown locally, so it has ended.
                            mutableState.update { state ->
                                val shownOffer = state.offer
                                // Leaves state untouched if the offer vanished, is busy or was
                                // resolved while this update was pending.
                                if (shownOffer == null || shownOffer.resolution != null || shownOffer.busy) {
                                    state
                                } else {
                                    state.copy(
                                        offer = shownOffer.copy(
                                            busy = false,
                                            resolution = "expired",
                                            retryDecision = null,
                                            error = null
                                        ),
                                        femaleHome = state.femaleHome.copy(lastOfferResult = "这次邀请已经结束")
                                    )
                                }
                            }
                            refreshPresence(startPolling = false)
                        } else if (mutableState.value.femaleHome.presenceStatus == "busy_matching") {
                            refreshPresence(startPolling = false)
                        }
                    }
                }
            } finally {
                // Clearing the field lets the next tick start a new request.
                offerPollingJob = null
            }
        }
    }

    private fun respondOffer(offerId: Long, accept: Boolean) {
        val currentOffer = mutableState.value.offer ?: return
        // Only the shown offer can be answered, and only once: a busy or resolved offer ignores
        // further taps.
        if (currentOffer.offerId != offerId || currentOffer.busy || currentOffer.resolution != null) {
            return
        }
        // busy is set before launching, which blocks double taps and makes pollOffer skip until
        // the response arrives.
        mutableState.update { state ->
            state.copy(offer = state.offer?.copy(busy = true, retryDecision = null, error = null))
        }
        viewModelScope.launch {
            when (val result = repository.respondMatchOffer(offerId, accept)) {
                is ApiResult.Failure -> handleFailure(result) { presented ->
                    mutableState.update { it.copy(offer = it.offer?.copy(busy = false, retryDecision = accept, error = presented)) }
                }
                is ApiResult.Success -> {
                    mutableState.update { state ->
                        val activeOffer = state.offer ?: return@update state
                        // accepted with a null conversation id becomes accepted_pending; any
                        // status other than accepted or rejected is treated as expired.
                        when (result.data.status) {
                            "accepted" -> state.copy(
                                offer = activeOffer.copy(
                                    busy = false,
                                    resolution = if (result.data.conversationId == null) "accepted_pending" else "accepted",
                                    acceptedConversationId = result.data.conversationId,
                                    retryDecision = null,
                                    error = null
                                ),
                                femaleHome = state.femaleHome.copy(
                                    lastOfferResult = "匹配已建立"
                                )
                            )
                            "rejected" -> state.copy(
                                offer = activeOffer.copy(
                                    busy = false,
                                    resolution = "rejected",
                                    retryDecision = null,
                                    error = null
                                ),
                                femaleHome = state.femaleHome.copy(
                                    lastOfferResult = "已跳过这次邀请"
                                )
                            )
                            else -> state.copy(
                                offer = activeOffer.copy(
                                    busy = false,
                                    resolution = "expired",
                                    retryDecision = null,
                                    error = null
                                ),
                                femaleHome = state.femaleHome.copy(
                                    lastOfferResult = "这次邀请已经结束"
                                )
                            )
                        }
                    }
                    // After any successful decision, presence is refreshed and offer polling
                    // restarted.
                    refreshPresence(startPolling = true)
                }
            }
        }
    }

    private fun retryOfferDecision() {
        // Without a stored decision, Retry falls back to a fresh poll.
        val currentOffer = mutableState.value.offer ?: return
        val decision = currentOffer.retryDecision ?: run {
            pollOffer()
            return
        }
        respondOffer(currentOffer.offerId, decision)
    }

    private fun dismissResolvedOffer() {
        // Only a resolved offer can be dismissed; dismissing restarts presence refresh and offer
        // polling.
        val currentOffer = mutableState.value.offer ?: return
        if (currentOffer.resolution == null) return
        mutableState.update { it.copy(offer = null) }
        refreshPresence(startPolling = true)
    }

    /**
     * Maps availability-related codes to a profile message; null tells callers to use the generic
     * failure path.
     */
    private fun profileAvailabilityMessage(errorCode: String): String? {
        return when (errorCode) {
            "FEMALE_NOT_AVAILABLE", "FEMALE_PROFILE_NOT_AVAILABLE", "DESIGNATED_PAIR_INELIGIBLE" -> "她当前暂不可邀请，可以稍后重试。"
            "AVAILABLE_LIST_STALE" -> "资料列表刚刚更新了，返回列表刷新一下再看看。"
            else -> null
        }
    }

    /**
     * Whole seconds until the ISO instant, clamped at zero. An unparseable value also gives zero.
     * Example: an instant 30 seconds ahead gives 30, one 10 seconds ago gives 0.
     */
    private fun secondsRemaining(value: String): Long =
        runCatching { Instant.parse(value).epochSecond - Instant.now().epochSecond }
            .getOrDefault(0L)
            .coerceAtLeast(0L)

    // On a session error, stops all polling and resets the directory state before reporting the error.
    private fun handleFailure(
        failure: ApiResult.Failure,
        update: (PresentedError) -> Unit,
    ) {
        // Non-session failures skip this block and only report the error. Session errors stop
        // female jobs and match polling, cancel the directory load, clear the photo cache and
        // reset directory and profile state with sessionExpired set.
        if (SESSION_ERRORS.contains(failure.errorCode)) {
            stopFemaleJobs()
            matchPollingJob?.cancel()
            womenJob?.cancel()
            photoCache.clear()
            mutableState.update {
                it.copy(
                    women = AvailableWomenUiState(),
                    profile = FemaleProfileUiState(),
                    sessionExpired = true,
                )
            }
        }
        // Runs in every case, after any reset, so the caller's error lands on the state that is
        // already reset.
        update(GlobalErrorPresenter.present(failure))
    }

    private fun stopFemaleJobs() {
        femalePollingJob?.cancel()
        heartbeatJob?.cancel()
        offerPollingJob?.cancel()
        // Nulled at once rather than waiting for the cancelled job's finally, so a following
        // pollOffer is not blocked by it.
        offerPollingJob = null
    }

    /**
     * Cancels and invalidates synchronously, then in a coroutine runs the cache sign-out on IO
     * before clearing tokens and marking the session expired.
     */
    private fun signOut() {
        profileLoadJob?.cancel()
        profilePrefetchJob?.cancel()
        profileGeneration += 1
        photoGeneration += 1
        matchPollingJob?.cancel()
        stopFemaleJobs()
        viewModelScope.launch {
            // Runs before tokenStore.clear, while the token the cache work may depend on is still
            // stored.
            withContext(Dispatchers.IO) { signOutPhotoCache() }
            womenJob?.cancel()
            tokenStore.clear()
            mutableState.update { it.copy(random = RandomMatchingUiState(), sessionExpired = true) }
        }
    }

    /**
     * When the user is online_available, presence is disabled first. A failure reports the error
     * and aborts the sign-out, leaving tokens and jobs in place. Profile generations are already
     * bumped by then.
     */
    private fun signOutFemale() {
        profileLoadJob?.cancel()
        profilePrefetchJob?.cancel()
        profileGeneration += 1
        photoGeneration += 1
        viewModelScope.launch {
            if (mutableState.value.femaleHome.presenceStatus == "online_available") {
                when (val result = repository.disablePresence("account_switch")) {
                    is ApiResult.Failure -> {
                        handleFailure(result) { error ->
                            mutableState.update {
                                it.copy(
                                    femaleHome = it.femaleHome.copy(error = error),
                                )
                            }
                        }
                        return@launch
                    }

                    is ApiResult.Success -> Unit
                }
            }
            // Polling and heartbeat stop only after presence was disabled or was never on.
            matchPollingJob?.cancel()
            stopFemaleJobs()
            withContext(Dispatchers.IO) { signOutFemalePhotoCache() }
            womenJob?.cancel()
            tokenStore.clear()
            mutableState.update { it.copy(random = RandomMatchingUiState(), sessionExpired = true) }
        }
    }

    override fun onCleared() {
        // Profile jobs are not cancelled here.
        matchPollingJob?.cancel()
        stopFemaleJobs()
        womenJob?.cancel()
        super.onCleared()
    }
}
