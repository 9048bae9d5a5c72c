/*
 * Adapts a per-host content-type function to index-based lookup over the captured host list,
 * mirroring KnownHostItemKey.
 */
package dev.keel.android.feature.settings

import dev.keel.core.model.KnownHost

// Lazy list content type of the item at an index, taken from the item itself.
class KnownHostItemContentType(
    private val contentType: Function1<KnownHost, Any?>,
    private val items: List<KnownHost>,
) : Function1<Int, Any?> {
    /**
     * items must match the list the lazy list was sized from, or an index can fall outside it.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
