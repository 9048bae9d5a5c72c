/*
 * Maps a list index to the key of the group row there, and an out-of-range index throws.
 */
package dev.keel.android.feature.hosts

internal class GroupItemKeyLookup(
    private val key: (GroupRowUi) -> Any,
    private val items: List<GroupRowUi>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
