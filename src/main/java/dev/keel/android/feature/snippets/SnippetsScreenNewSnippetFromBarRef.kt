/*
 * A no-argument function reference that calls newSnippet on its receiver after casting it to
 * SnippetsActions.
 */
package dev.keel.android.feature.snippets

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName", "unused")
private class SnippetsScreenNewSnippetFromBarRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, SnippetsActions::class.java, "newSnippet", "newSnippet()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as SnippetsActions).newSnippet()
    }
}
