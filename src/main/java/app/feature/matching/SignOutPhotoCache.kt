/*
 * Makes the same clear call on the shared photo cache as signOutFemalePhotoCache.
 */
package app.feature.matching

internal fun MatchingCoordinator.signOutPhotoCache() {
    photoCache.clear()
}
