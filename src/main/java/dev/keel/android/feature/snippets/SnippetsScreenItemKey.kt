/*
 * Turns a lazy-list index into a key by applying key to items[index].
 */
package dev.keel.android.feature.snippets

internal class SnippetsScreenItemKey(
    private val key: (SnippetRowUi) -> Any,
    private val items: List<SnippetRowUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
