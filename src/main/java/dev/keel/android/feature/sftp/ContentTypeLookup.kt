/*
 * Turns a per-item contentType function into a per-index one by reading items at that index first.
 */
package dev.keel.android.feature.sftp

private class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
