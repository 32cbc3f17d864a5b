package app.feature.matching

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.AvailableWomanData
import app.core.network.MatchingRepository
import app.core.network.SecureTokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class MatchingCoordinator(
    application: Application,
) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    private val repository = MatchingRepository()
    private val clientPreferences = ClientPreferences(appContext)
    private val tokenStore = SecureTokenStore(appContext)
    private val locationProvider = CachedLocationProvider(appContext)
    private val mutableState = MutableStateFlow(MatchingUiState())

    val state: StateFlow<MatchingUiState> = mutableState.asStateFlow()
    private val coverInFlight = mutableSetOf<String>()
    private val photoPermits = Semaphore(4)
    private var photoGeneration = 0L

    init {
        viewModelScope.launch {
            clientPreferences.state
                .map { it.publishedLanguage }
                .distinctUntilChanged()
                .collectLatest { published ->
                    if (published == null) {
                        mutableState.update {
                            it.copy(
                                showPreloader = true,
                                showLanguageSelection = false,
                            )
                        }
                        return@collectLatest
                    }
                    mutableState.update {
                        it.copy(
                            showPreloader = false,
                            selectedLanguage = published,
                            showLanguageSelection =
                                it.showLanguageSelection && it.selectedLanguage == published,
                        )
                    }
                    // collectLatest cancels this call if the published language changes again.
                    ensureSnapshot(published)
                }
        }
    }

    private fun mergeWomen(
        current: List<AvailableWomanData>,
        incoming: List<AvailableWomanData>,
    ): List<AvailableWomanData> {
        val seen = mutableSetOf<Long>()
        // The first occurrence of each userId wins, so current entries beat incoming ones: current
        // [1, 2] and incoming [2, 3] give [1, 2, 3].
        return (current + incoming).filter { seen.add(it.userId) }
    }

    private fun loadCoverPhotos(items: List<AvailableWomanData>, listVersion: String) {
        val revision = state.value.women.revision
        items.forEach { woman ->
            if (state.value.women.coverPhotoFinished.contains(woman.userId)) return@forEach
            val accessToken = tokenStore.currentAccessToken().orEmpty()
            val epoch = photoGeneration
            // One in-flight request per session, photo, list snapshot and generation.
            val requestKey = "$accessToken:${woman.userId}:${woman.coverPhotoId}:$listVersion:$revision:$epoch"
            // add returns false for a key already in flight, which skips duplicate launches.
            if (!coverInFlight.add(requestKey)) return@forEach
            viewModelScope.launch {
                try {
                    val cached = withContext(Dispatchers.IO) { cachedCoverPhoto(appContext, accessToken, woman) }
                    // A cached photo skips the permit and the staleness check; later checks still
                    // decide whether it reaches state.
                    val result = cached?.let { ApiResult.Success(it, "cached-photo") } ?: photoPermits.withPermit {
                        val currentToken = tokenStore.currentAccessToken().orEmpty()
                        // Rechecked after the permit is acquired, because waiting for one of the
                        // four permits can outlast a list reload, a token change or a generation
                        // bump; a stale request returns null and ends without touching state.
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
                    // The photo is cached only while the generation and session token are
                    // unchanged, so it is never stored under a session that is no longer current.
                    if (result is ApiResult.Success && epoch == photoGeneration && accessToken == tokenStore.currentAccessToken().orEmpty()) {
                        withContext(Dispatchers.IO) { storeCoverPhoto(appContext, accessToken, woman, result) }
                    }
                    if (epoch != photoGeneration || accessToken != tokenStore.currentAccessToken().orEmpty()) return@launch
                    when (result) {
                        is ApiResult.Success -> mutableState.update {
                            // A result from a replaced list or revision leaves state unchanged.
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
                            // A stale list triggers one reset reload, only while the failing list
                            // is still current and no load is busy.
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
                    // Runs on cancellation and on return@launch as well, so the same key can be
                    // requested again later.
                    coverInFlight.remove(requestKey)
                }
            }
        }
    }

    private fun openProfile(femaleId: Long) {
        val listVersion = state.value.women.listVersion
        // Without a list version the route is not changed.
        if (listVersion.isBlank()) return
        mutableState.update { it.copy(route = MatchingRoute.FEMALE_PROFILE) }
        loadProfile(femaleId, listVersion)
    }

}
