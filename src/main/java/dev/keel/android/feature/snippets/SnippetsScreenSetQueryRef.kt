/*
 * A one-argument function reference that forwards each query string to setQuery on its receiver,
 * cast to SnippetsActions.
 */
package dev.keel.android.feature.snippets

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName", "unused")
private class SnippetsScreenSetQueryRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, SnippetsActions::class.java, "setQuery", "setQuery(Ljava/lang/String;)V", 0),
    (String) -> Any? {
    override fun invoke(query: String) {
        (receiver as SnippetsActions).setQuery(query)
    }
}
