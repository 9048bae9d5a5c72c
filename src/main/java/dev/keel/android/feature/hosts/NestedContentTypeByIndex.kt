/*
 * Index-to-content-type adapter for the tag row; lookups index the captured list, so it must match
 * the item count.
 */
package dev.keel.android.feature.hosts

/**
 * Content-type lambda for the tag row. Same shape as [ContentTypeByIndex]:
 * maps an item index to the content type of the item at that index.
 */
internal class NestedContentTypeByIndex<T>(
    private val contentType: (T) -> Any?,
    private val rows: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(rows[index])
}
