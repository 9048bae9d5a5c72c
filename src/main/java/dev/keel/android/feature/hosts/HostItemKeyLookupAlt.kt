/*
 * Maps a list index to the key of the host row there, the same as HostItemKeyLookup.
 */
package dev.keel.android.feature.hosts

internal class HostItemKeyLookupAlt(
    private val key: (HostRowUi) -> Any,
    private val items: List<HostRowUi>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
