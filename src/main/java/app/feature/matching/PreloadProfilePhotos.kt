/*
 * Loads a profile's photos one at a time in list order and waits for each before the next. It
 * stops once the generation, route, femaleId, listVersion or availability message no longer match.
 */
package app.feature.matching

import kotlinx.coroutines.flow.first

internal suspend fun MatchingCoordinator.preloadProfilePhotos(
    photoIds: List<Long>,
    generation: Long,
    expectedFemaleId: Long,
    expectedListVersion: String
) {
    for (orderedPhotoId in photoIds) {
        val current = mutableState.value
        if (generation != profileGeneration ||
            current.route != MatchingRoute.FEMALE_PROFILE ||
            current.profile.femaleId?.let(expectedFemaleId::equals) != true || current.profile.listVersion != expectedListVersion ||
            current.profile.availabilityMessage != null
        ) break
        loadProfilePhotos(expectedFemaleId, expectedListVersion, listOf(orderedPhotoId))
        // Suspends until this photo is in photoFinished or the profile went stale.
        mutableState.first {
            isProfilePhotoStale(generation, expectedFemaleId, expectedListVersion, orderedPhotoId, it)
        }
    }
}
