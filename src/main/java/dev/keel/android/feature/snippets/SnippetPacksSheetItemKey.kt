/*
 * Turns a lazy-list index into a key by applying key to items[index].
 */
package dev.keel.android.feature.snippets

internal class SnippetPacksSheetItemKey(
    private val key: (PackUi) -> Any,
    private val items: List<PackUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
