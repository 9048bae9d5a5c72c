/*
 * Gets the item at an index and returns its content type, which may be null.
 */
package dev.keel.android.feature.sftp

class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
