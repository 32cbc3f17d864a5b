/*
 * Comparator ranking billing support items by whether their referenceId equals a preferred id.
 */
package app.feature.settings

import app.core.network.BillingSupportItemData

// Orders items whose reference matches the preferred one first.
private class PreferredReferenceComparator(
    private val preferred: Long?,
) : Comparator<BillingSupportItemData> {
    override fun compare(left: BillingSupportItemData, right: BillingSupportItemData): Int {
        val leftPreferred = if (preferred != null && left.referenceId == preferred) 1 else 0
        val rightPreferred = if (preferred != null && right.referenceId == preferred) 1 else 0
        // Reversed arguments put a match (1) before a non-match (0); a null preferred id makes
        // every pair compare equal.
        return compareValues(rightPreferred, leftPreferred)
    }
}
