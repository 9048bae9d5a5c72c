/*
 * Orders group rows by name regardless of case; names differing only in case compare equal.
 */
package dev.keel.android.feature.hosts

/** Groups sort in the list by name. */
private class GroupRowNameComparator : Comparator<GroupRowUi> {
    override fun compare(a: GroupRowUi, b: GroupRowUi): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
