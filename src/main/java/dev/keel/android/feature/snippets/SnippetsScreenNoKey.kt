/*
 * A key function that returns null for every snippet, whatever the snippet holds.
 */
package dev.keel.android.feature.snippets

private object SnippetsScreenNoKey : (SnippetRowUi) -> Nothing? {
    override fun invoke(item: SnippetRowUi): Nothing? = null
}
