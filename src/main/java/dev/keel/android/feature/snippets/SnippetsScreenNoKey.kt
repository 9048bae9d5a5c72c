/*
 * A key function that returns null for every snippet, whatever the snippet holds.
 */
package dev.keel.android.feature.snippets

private object SnippetsScreenNoKey : (SnippetUi) -> Nothing? {
    override fun invoke(item: SnippetUi): Nothing? = null
}
