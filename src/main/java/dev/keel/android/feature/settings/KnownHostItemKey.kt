/*
 * Adapts a per-host key function to the index-based key lookup of a lazy list, reading the host
 * from the captured list.
 */
package dev.keel.android.feature.settings

import dev.keel.core.model.KnownHost

// Lazy list key of the item at an index, taken from the item itself.
class KnownHostItemKey(
    private val key: Function1<KnownHost, Any>,
    private val items: List<KnownHost>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
