/*
 * Turns a per-item content-type function into an index lookup over a fixed row list.
 */
package dev.keel.android.feature.hosts

/**
 * Maps an item index to the content type of the item at that index, for
 * `items(count, contentType = …)`.
 */
internal class ContentTypeByIndex<T>(
    private val contentType: (T) -> Any?,
    private val rows: List<T>,
) : (Int) -> Any? {
    /**
     * An index outside rows throws.
     */
    override fun invoke(index: Int): Any? = contentType(rows[index])
}
