/*
 * Maps a list index to the content type of that row, possibly null.
 */
package dev.keel.android.feature.snippets

internal class ItemContentTypeMapper(private val contentType: (SnippetRowUi) -> Any?, private val items: List<SnippetRowUi>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return this.contentType.invoke(items[i])
    }
}
