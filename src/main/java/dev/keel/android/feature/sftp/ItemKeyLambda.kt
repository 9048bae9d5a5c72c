/*
 * Turns an item key function into an index key function; an out-of-range index throws.
 */
package dev.keel.android.feature.sftp

/** Looks up the key of the item at an index. */
private class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
