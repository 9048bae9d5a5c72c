/*
 * Maps an index to the key of the item at that index in items.
 */
package dev.keel.android.feature.sftp

private class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
