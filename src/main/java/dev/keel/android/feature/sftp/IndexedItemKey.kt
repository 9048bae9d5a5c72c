/*
 * Maps an index to a key built from both the index and its item.
 */
package dev.keel.android.feature.sftp

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(p1, items[p1])
    }
}
