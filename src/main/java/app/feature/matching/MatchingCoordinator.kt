package app.feature.matching

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.MatchingRepository
import app.core.network.SecureTokenStore
import app.feature.female.FemaleHomeScreenAction
import app.feature.male.AvailableWomenScreenAction
import app.feature.male.AvailableWomenUiState
import app.feature.male.FemaleProfileScreenAction
import app.feature.male.FemaleProfileUiState
import app.feature.male.MaleHomeScreenAction
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore

// View model that routes the user between the male and female screens and dispatches their actions.
class MatchingCoordinator(application: Application) : AndroidViewModel(application) {
    private val tokenStore = SecureTokenStore(application.applicationContext)
    private val repository = MatchingRepository.create(application.applicationContext, tokenStore)

    internal val mutableState = MutableStateFlow(MatchingUiState())
    val uiState: StateFlow<MatchingUiState> = mutableState.asStateFlow()

    private var matchPollingJob: Job? = null
    private var womenJob: Job? = null
    private var profileLoadJob: Job? = null
    private var profilePrefetchJob: Job? = null
    /**
     * Readable inside the module but changed only here, so the counter stays under this class's
     * control.
     */
    internal var profileGeneration = 0L
        private set
    private var photoGeneration = 0L
    private var femalePollingJob: Job? = null
    private var heartbeatJob: Job? = null
    private var offerPollingJob: Job? = null

    internal val photoCache = DirectoryPhotoCache(File(application.cacheDir, "women_display_photos_v1"))
    /**
     * At most three cover photo loads run at once, and detail loads run one at a time.
     */
    private val photoPermits = Semaphore(3)
    private val detailPermits = Semaphore(1)
    private val coverInFlight = linkedSetOf<String>()
    private val detailInFlight = linkedSetOf<String>()
    private var photoScope = ""

    fun enterMale() {
        // Female polling and heartbeats stop before the male screens take over.
        stopFemaleJobs()
        mutableState.update { it.copy(route = MatchingRoute.MALE_HOME, offer = null, loading = false) }
        viewModelScope.launch {
            // The stored token is read first so the scope below reflects the current session
            // rather than a stale in-memory value.
            tokenStore.read()
            val scope = tokenStore.currentAccessToken().orEmpty()
            // A different session must not see cached women or profile data of the previous one.
            if (scope != photoScope) {
                womenJob?.cancel()
                profileLoadJob?.cancel()
                profilePrefetchJob?.cancel()
                // Cancelling does not undo work that already finished, so both counters move and
                // any value captured under the old scope no longer equals the current one.
                profileGeneration += 1
                photoGeneration += 1
                // In-flight keys from the old session are dropped so the new session loads its own
                // covers and details instead of treating them as already requested.
                coverInFlight.clear()
                detailInFlight.clear()
                mutableState.update { it.copy(women = AvailableWomenUiState(), profile = FemaleProfileUiState()) }
                photoScope = scope
            }
            refreshMaleHome()
        }
    }

    fun enterFemale() {
        // Random match polling is a male-only task and stops when switching to the female side.
        matchPollingJob?.cancel()
        mutableState.update { it.copy(route = MatchingRoute.FEMALE_HOME, loading = false) }
        viewModelScope.launch {
            tokenStore.read()
            refreshPresence(startPolling = true)
        }
    }

    fun onMaleHomeAction(action: MaleHomeScreenAction) {
        when (action) {
            MaleHomeScreenAction.Refresh -> refreshMaleHome()
            MaleHomeScreenAction.RandomMatch -> createRandomMatch()
            MaleHomeScreenAction.OpenWomen -> openWomen()
            MaleHomeScreenAction.OpenConversations -> Unit
            MaleHomeScreenAction.OpenWallet -> mutableState.update {
                it.copy(maleHome = it.maleHome.copy(walletMessage = "钱包页面将在 F020 开放；当前仅展示服务端余额摘要。"))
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
                val random = uiState.value.random
                // Back does nothing while a request is busy or polling must continue, so the user
                // stays on this screen until the match settles.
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
            AvailableWomenScreenAction.Back -> mutableState.update {
                it.copy(route = MatchingRoute.MALE_HOME)
            }
            is AvailableWomenScreenAction.Select -> openProfile(action.femaleId)
        }
    }

    fun onProfileAction(action: FemaleProfileScreenAction) {
        when (action) {
            FemaleProfileScreenAction.Back -> {
                profileLoadJob?.cancel()
                profilePrefetchJob?.cancel()
                // Leaving the profile also moves the generation, so a cancelled load cannot later
                // fill the profile of a woman no longer shown.
                profileGeneration += 1
                mutableState.update { it.copy(route = MatchingRoute.AVAILABLE_WOMEN) }
            }
            FemaleProfileScreenAction.Refresh -> {
                val profile = uiState.value.profile
                // A refresh needs both the id and the list version it came from; without either
                // nothing is reloaded.
                if (profile.femaleId != null && profile.listVersion.isNotBlank()) {
                    loadProfile(profile.femaleId, profile.listVersion)
                }
            }
            is FemaleProfileScreenAction.LoadPhoto -> {
                val profile = uiState.value.profile
                val femaleId = profile.femaleId ?: return
                val photos = profile.profile?.photos.orEmpty()
                // Only photo ids from the profile being shown are loaded, so an action from an old
                // screen cannot fetch another profile's photos.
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
            FemaleHomeScreenAction.Refresh -> refreshPresence(startPolling = true)
            is FemaleHomeScreenAction.AvailabilityChange -> {
                if (action.enabled) enableAvailability() else disableAvailability()
            }
            FemaleHomeScreenAction.Heartbeat -> heartbeat()
            FemaleHomeScreenAction.OpenConversations -> Unit
            is FemaleHomeScreenAction.OpenConversation -> Unit
            FemaleHomeScreenAction.OpenSettings -> Unit
            FemaleHomeScreenAction.SwitchAccount -> signOutFemale()
        }
    }

    fun onOfferAction(action: MatchOfferScreenAction) {
        when (action) {
            MatchOfferScreenAction.Refresh -> pollOffer()
            is MatchOfferScreenAction.Accept -> respondOffer(action.offerId, accept = true)
            is MatchOfferScreenAction.Reject -> respondOffer(action.offerId, accept = false)
            MatchOfferScreenAction.Retry -> retryOfferDecision()
            MatchOfferScreenAction.Dismiss -> dismissResolvedOffer()
        }
    }

    fun consumeAcceptedOffer() {
        // The id is checked again inside update, so an offer that replaced this one between the
        // read and the write is kept.
        val conversationId = uiState.value.offer?.acceptedConversationId ?: return
        mutableState.update {
            if (it.offer?.acceptedConversationId == conversationId) it.copy(offer = null) else it
        }
        refreshPresence(startPolling = true)
    }

    private companion object {
        val SESSION_ERRORS = setOf(
            "AUTHENTICATION_REQUIRED", "INVALID_TOKEN", "SESSION_EXPIRED",
            "SESSION_REVOKED", "TOKEN_DEVICE_MISMATCH",
        )
    }
}
