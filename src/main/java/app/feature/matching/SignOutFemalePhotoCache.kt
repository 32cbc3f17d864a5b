/*
 * Calls clear on the coordinator's photo cache, which the lookups and stores share.
 */
package app.feature.matching

internal fun MatchingCoordinator.signOutFemalePhotoCache() {
    photoCache.clear()
}
