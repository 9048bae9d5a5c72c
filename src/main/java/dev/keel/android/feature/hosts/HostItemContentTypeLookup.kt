/*
 * Maps a list index to the host row at that position, then returns that row's content type from
 * the given function.
 */
package dev.keel.android.feature.hosts

internal class HostItemContentTypeLookup(
    private val contentType: (HostRowUi) -> Any?,
    private val items: List<HostRowUi>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
