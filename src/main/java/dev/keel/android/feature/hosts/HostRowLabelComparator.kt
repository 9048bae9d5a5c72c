/*
 * Orders host rows by label regardless of case, by comparing lowercased copies of both labels.
 */
package dev.keel.android.feature.hosts

/** Hosts sort in the list by label. */
private class HostRowLabelComparator : Comparator<HostRowUi> {
    override fun compare(a: HostRowUi, b: HostRowUi): Int = compareValues(a.label.lowercase(), b.label.lowercase())
}
