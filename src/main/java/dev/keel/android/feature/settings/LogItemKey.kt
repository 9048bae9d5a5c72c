/*
 * Adapts a per-log key function to the index-based key lookup of a lazy list, reading the entry
 * from the captured list.
 */
package dev.keel.android.feature.settings

import dev.keel.android.sessions.SessionLogMeta

// Lazy list key of the item at an index, taken from the item itself.
class LogItemKey(
    private val key: Function1<SessionLogMeta, Any>,
    private val items: List<SessionLogMeta>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
