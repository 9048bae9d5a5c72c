/*
 * Adapts a per-log content-type function to index-based lookup over the captured log list,
 * mirroring LogItemKey.
 */
package dev.keel.android.feature.settings

import dev.keel.android.sessions.SessionLogMeta

// Lazy list content type of the item at an index, taken from the item itself.
class LogItemContentType(
    private val contentType: Function1<SessionLogMeta, Any?>,
    private val items: List<SessionLogMeta>,
) : Function1<Int, Any?> {
    /**
     * items must match the list the lazy list was sized from, or an index can fall outside it.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
