/*
 * Orders Group models by name regardless of case, comparing lowercased names, so names differing
 * only in case tie.
 */
package dev.keel.android.feature.hosts

import dev.keel.core.model.Group

/** Groups offered as move targets sort by name. */
private class GroupNameComparator : Comparator<Group> {
    override fun compare(a: Group, b: Group): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
