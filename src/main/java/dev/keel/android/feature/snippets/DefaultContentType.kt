/*
 * Content-type lookup that gives every snippet row the same null type.
 */
package dev.keel.android.feature.snippets

/** Default content type for snippet rows: none. */
internal object DefaultContentType : Function1<SnippetRowUi, Any?> {
    override fun invoke(item: SnippetRowUi): Nothing? {
        return null
    }
}
