/*
 * Maps a list index to the key of the row at that index.
 */
package dev.keel.android.feature.snippets

internal class ItemKeyMapper(private val key: (SnippetRowUi) -> Any, private val items: List<SnippetRowUi>) : Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        return this.key.invoke(items[i])
    }
}
