/*
 * Resolves a lazy-list index to contentType(items[index]), which may be null.
 */
package dev.keel.android.feature.snippets

internal class SnippetPacksSheetItemContentType(
    private val contentType: (PackUi) -> Any?,
    private val items: List<PackUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
