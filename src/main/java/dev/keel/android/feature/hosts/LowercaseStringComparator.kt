/*
 * Orders plain strings case-insensitively by comparing their lowercased forms with compareValues.
 */
package dev.keel.android.feature.hosts

private class LowercaseStringComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(a.lowercase(), b.lowercase())
}
