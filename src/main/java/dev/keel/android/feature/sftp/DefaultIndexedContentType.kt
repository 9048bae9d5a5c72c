/*
 * Returns a null content type for every index, but reads the item first, so an index outside items
 * still throws.
 */
package dev.keel.android.feature.sftp

private class DefaultIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
