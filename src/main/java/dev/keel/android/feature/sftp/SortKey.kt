/*
 * Sort options for the listing, each with a display label, a starting direction, and the hint
 * shown for either direction.
 */
package dev.keel.android.feature.sftp

enum class SortKey(val label: String) {
    Name("Name"),
    Type("Type"),
    Size("Size"),
    Modified("Modified");

    /** Whether switching to this key starts descending. */
    val defaultDescending: Boolean get() = this == Size || this == Modified
    val ascendingHint: String
        get() = when (this) {
            // Name and Type share the alphabetical wording.
            Name, Type -> "A to Z"
            Size -> "Smallest first"
            Modified -> "Oldest first"
        }
    val descendingHint: String
        get() = when (this) {
            Name, Type -> "Z to A"
            Size -> "Largest first"
            Modified -> "Newest first"
        }
}
