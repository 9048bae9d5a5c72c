/*
 * Computes syntax-highlight spans for the held text by passing it and the file name to
 * Syntax.highlight.
 */
package dev.keel.android.feature.editor

import kotlinx.coroutines.CoroutineScope

/**
 * Syntax highlighting: computes the spans for [text], with the language taken from the file [name].
 */
internal class EditorHighlight(private val text: String, private val name: String) {
    suspend operator fun invoke(scope: CoroutineScope): List<Syntax.Span> {
        return Syntax.highlight(text, name)
    }
}
