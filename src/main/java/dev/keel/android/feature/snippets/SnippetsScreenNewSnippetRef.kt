/*
 * A no-argument function reference that casts its receiver to SnippetsActions and calls newSnippet
 * on it; any other receiver throws.
 */
package dev.keel.android.feature.snippets

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName", "unused")
private class SnippetsScreenNewSnippetRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, SnippetsActions::class.java, "newSnippet", "newSnippet()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as SnippetsActions).newSnippet()
    }
}
