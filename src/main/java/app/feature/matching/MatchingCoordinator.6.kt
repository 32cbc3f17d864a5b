package app.feature.matching

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.MatchingRepository
import app.core.network.SecureTokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class MatchingCoordinator(
    application: Application,
    private val tokenStore: SecureTokenStore,
    private val repository: MatchingRepository,
    private val profilePhotoCache: ProfilePhotoCache,
    private val photoFetchPermits: Int
) : AndroidViewModel(application) {
    /**
     * Caps concurrent network photo fetches at photoFetchPermits; cache reads do not take a
     * permit. kotlinx Semaphore requires at least one permit.
     */
    private val detailPermits = Semaphore(photoFetchPermits)

    private val detailInFlight = mutableSetOf<String>()

    private var profileGeneration = 0L

    internal fun loadProfilePhotos(femaleId: Long, listVersion: String, photoIds: List<Long>) {
        photoIds.forEach { photoId ->
            if (mutableState.value.profile.photoBytes.containsKey(photoId)) return@forEach
            val generation = profileGeneration
            val ownerTokenSnapshot = tokenStore.currentAccessToken().orEmpty()
            // One in-flight load per token, photo, list version and profile generation.
            val key = "$ownerTokenSnapshot:$femaleId:$photoId:$listVersion:$generation"
            // add() returns false when the same key is already loading, so a repeated call does
            // not start a second load. The finally block removes the key, so a failed or cancelled
            // load can be retried.
            if (!detailInFlight.add(key)) return@forEach
            viewModelScope.launch {
                try {
            val cached = withContext(Dispatchers.IO) {
                profilePhotoCache.read(ownerTokenSnapshot, photoId)
            }
            val result = cached?.let { ApiResult.Success(it, "cached-photo") } ?: run {
                detailPermits.withPermit {
                    // Waiting for a permit can outlast a profile change, sign-out or navigation
                    // away, so the checks are repeated here; returning skips the network call and
                    // still runs the finally block.
                    if ((
                            generation != profileGeneration ||
                                ownerTokenSnapshot != tokenStore.currentAccessToken().orEmpty() ||
                                mutableState.value.route != MatchingRoute.FEMALE_PROFILE
                            )
                    ) return@launch
                    repository.femaleProfilePhoto(femaleId, photoId, listVersion)
                }
            }
            // Only results for the still-current generation and token are cached, under the token
            // they were fetched with.
            if (result is ApiResult.Success &&
                generation == profileGeneration &&
                ownerTokenSnapshot == tokenStore.currentAccessToken().orEmpty()
            ) {
                withContext(Dispatchers.IO) {
                    profilePhotoCache.write(ownerTokenSnapshot, photoId, result)
                }
            }
            // Results from an older generation or another token are dropped before they touch
            // state.
            if (generation != profileGeneration ||
                ownerTokenSnapshot != tokenStore.currentAccessToken().orEmpty()
            ) return@launch
            if (result is ApiResult.Success) {
                mutableState.update {
                    val profile = it.profile
                    // The state may show another female or list version by now; the update then
                    // leaves it unchanged.
                    if (profile.femaleId != femaleId || profile.listVersion != listVersion) return@update it
                    it.copy(profile = profile.copy(
                        photoBytes = profile.photoBytes + (photoId to result.data),
                        photoFinished = profile.photoFinished + photoId
                    ))
                }
            } else if (result is ApiResult.Failure) {
                // Availability errors still mark the photo finished, and they replace any error
                // with the message.
                val availableMessage = profileAvailabilityMessage(result.errorCode)
                if (availableMessage != null) {
                    mutableState.update {
                        val profile = it.profile
                        if (profile.femaleId != femaleId || profile.listVersion != listVersion) return@update it
                        it.copy(profile = profile.copy(
                            photoFinished = profile.photoFinished + photoId,
                            availabilityMessage = availableMessage,
                            creatingMatch = false,
                            error = null
                        ))
                    }
                } else {
                // Other failures mark the photo finished without setting an error.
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
        // Captured before launch, so the request carries the list version shown when it was
        // triggered.
        val requestListVersion = mutableState.value.profile.listVersion
        if (requestListVersion.isBlank() ||
            !mutableState.value.profile.canInvite ||
            mutableState.value.profile.conversationId != null
        ) {
            return
        }
        viewModelScope.launch {
            // Every failure branch below resets creatingMatch to false.
            mutableState.update {
                it.copy(profile = it.profile.copy(creatingMatch = true, error = null))
            }
            when (val result = repository.createDirectMatch(femaleId, requestListVersion)) {
                is ApiResult.Success -> applyMatchingRequest(result.data, startPolling = true)

                is ApiResult.Failure -> {
                    val availableMessage = profileAvailabilityMessage(result.errorCode)
                    if (availableMessage != null) {
                        mutableState.update {
                            it.copy(profile = it.profile.copy(
                                creatingMatch = false,
                                availabilityMessage = availableMessage,
                                error = null
                            ))
                        }
                    } else {
                        handleFailure(result) { error ->
                            mutableState.update {
                                it.copy(profile = it.profile.copy(creatingMatch = false, error = error))
                            }
                        }
                    }
                }
            }
        }
    }

}
