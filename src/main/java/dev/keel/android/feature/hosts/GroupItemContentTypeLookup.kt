/*
 * Maps a list index to the group row at that position, then returns that row's content type from
 * the given function.
 */
package dev.keel.android.feature.hosts

internal class GroupItemContentTypeLookup(
    private val contentType: (GroupRowUi) -> Any?,
    private val items: List<GroupRowUi>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
