/*
 * Holds the browser's sort column, direction and folder grouping, and renders them as a readable
 * summary.
 */
package dev.keel.android.feature.sftp

/**
 * How the file browser sorts its rows: a column, an ascending/descending flip, and whether
 * folders come before files.
 */
data class SortOrder(
    val key: SortKey = SortKey.Name,
    val descending: Boolean = false,
    val foldersFirst: Boolean = true,
) {
    /** Picking the current key again changes nothing; a new key starts in its own default direction. */
    fun withKey(k: SortKey): SortOrder = when {
        k != key -> copy(key = k, descending = k.defaultDescending)
        else -> this
    }

    /**
     * Picks the key's ascending or descending hint to match the current direction.
     */
    val summary: String get() = "${key.label}, ${if (descending) key.descendingHint else key.ascendingHint}"
}
