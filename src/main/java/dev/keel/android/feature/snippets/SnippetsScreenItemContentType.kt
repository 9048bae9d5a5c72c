/*
 * Resolves a lazy-list index to contentType(items[index]), which may be null.
 */
package dev.keel.android.feature.snippets

internal class SnippetsScreenItemContentType(
    private val contentType: (SnippetRowUi) -> Any?,
    private val items: List<SnippetRowUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
