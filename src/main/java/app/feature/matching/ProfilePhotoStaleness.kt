package app.feature.matching

// True once waiting for this photo makes no sense any more: the profile changed or the photo is done.
internal fun MatchingCoordinator.isProfilePhotoStale(
    generation: Long,
    expectedFemaleId: Long,
    expectedListVersion: String,
    photoId: Long,
    state: MatchingUiState
): Boolean {
    // A null femaleId counts as a mismatch, so a profile without an id is always stale.
    return generation != profileGeneration ||
        state.route != MatchingRoute.FEMALE_PROFILE ||
        state.profile.femaleId?.let(expectedFemaleId::equals) != true || state.profile.listVersion != expectedListVersion ||
        state.profile.availabilityMessage != null ||
        photoId in state.profile.photoFinished
}
