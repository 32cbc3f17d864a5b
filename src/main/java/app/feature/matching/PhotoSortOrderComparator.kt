/*
 * Orders public photos by ascending sortOrder alone, so photos with equal sortOrder compare as
 * equal.
 */
package app.feature.matching

import app.core.network.FemalePublicPhotoData

private class PhotoSortOrderComparator : Comparator<FemalePublicPhotoData> {
    override fun compare(
        left: FemalePublicPhotoData,
        right: FemalePublicPhotoData
    ): Int = compareValues(left.sortOrder, right.sortOrder)
}
