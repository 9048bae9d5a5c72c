/*
 * Finds the first entry whose name starts with what the user is typing, case-insensitively.
 */
package dev.keel.android.feature.sftp

/**
 * Incremental type-ahead: typed characters build a lowercase prefix that is matched
 * against entry names; a gap longer than [gapMs] between keys starts a new prefix.
 */
class TypeAhead(private val gapMs: Long = 800L) {
    private var text = ""
    /**
     * Half of Long.MIN_VALUE keeps now - at from overflowing for non-negative now, so the first
     * key always starts a fresh prefix.
     */
    private var at = Long.MIN_VALUE / 2

    /** Append [c] (time [now]) and return the index of the first entry starting with the
     *  buffer, or null if none. */
    fun feed(c: Char, now: Long, names: List<String>): Int? {
        // Keys 'a' at 1000 and 'b' at 1500 give "ab", but 'c' at 2400 (gap 900 > 800) restarts at
        // "c".
        text = if (now - at > gapMs) c.toString().lowercase() else text + c.toString().lowercase()
        at = now
        return names.indexOfFirst { it.lowercase().startsWith(text) }.takeIf { it >= 0 }
    }
}
