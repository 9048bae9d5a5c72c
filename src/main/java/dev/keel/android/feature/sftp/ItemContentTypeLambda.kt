/*
 * Maps an index to its item's content type by reading items at that index; an out-of-range index
 * throws.
 */
package dev.keel.android.feature.sftp

/** Looks up the content type of the item at an index. */
private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
