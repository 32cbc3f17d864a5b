package app.feature.matching

private fun MatchingCoordinator.signOutFemalePhotoCache() {
    // Clears the same cache as signOutPhotoCache, not just female photos.
    photoCache.clear()
}
