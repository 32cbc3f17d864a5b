/*
 * Wraps another photo comparator and breaks its ties by ascending photoId.
 */
package app.feature.matching

import app.core.network.FemalePublicPhotoData

private class PhotoSortThenByIdComparator(
    private val previous: Comparator<FemalePublicPhotoData>
) : Comparator<FemalePublicPhotoData> {
    override fun compare(
        left: FemalePublicPhotoData,
        right: FemalePublicPhotoData
    ): Int {
        val order = previous.compare(left, right)
        // For example, if previous returns 0 for photoIds 9 and 7, photo 7 sorts first.
        return if (order != 0) order else compareValues(left.photoId, right.photoId)
    }
}
