/*
 * Maps a list index to the key of the host row there, and an out-of-range index throws.
 */
package dev.keel.android.feature.hosts

internal class HostItemKeyLookup(
    private val key: (HostRowUi) -> Any,
    private val items: List<HostRowUi>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
