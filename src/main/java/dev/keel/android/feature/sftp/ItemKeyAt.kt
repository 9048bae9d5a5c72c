/*
 * Gets the item at an index and returns its key; an out-of-range index throws.
 */
package dev.keel.android.feature.sftp

class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
