/*
 * Maps an index to the content type computed from the item at that index.
 */
package dev.keel.android.feature.sftp

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
