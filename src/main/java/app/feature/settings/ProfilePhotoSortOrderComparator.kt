/*
 * Comparator ordering profile photos by ascending sortOrder.
 */
package app.feature.settings

import app.core.network.ProfilePhotoData

private class ProfilePhotoSortOrderComparator : Comparator<ProfilePhotoData> {
    override fun compare(left: ProfilePhotoData, right: ProfilePhotoData): Int =
        compareValues(left.sortOrder, right.sortOrder)
}
