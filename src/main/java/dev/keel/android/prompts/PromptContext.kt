/*
 * Code can read the label through coroutineContext[PromptContext] instead of passing it down, and
 * any child coroutine inherits it.
 */
package dev.keel.android.prompts

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine-context element carrying a [label] for the prompts raised within the coroutine.
 */
class PromptContext(val label: String) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<PromptContext>
}
