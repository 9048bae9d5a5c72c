/*
 * Exposes step as a callback that takes a direction. It holds the matches, the current index, and
 * the find state and focus requesters that step needs, which are the same arguments the key
 * handler passes for F3 and ctrl+g.
 */
package dev.keel.android.feature.editor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue

import kotlinx.coroutines.CoroutineScope

/** Steps between find matches: forward for a positive [direction], back for a negative one. */
internal class StepAction(
    private val matches: List<IntRange>,
    private val current: Int,
    private val say: (String) -> Unit,
    private val finding: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val value: MutableState<TextFieldValue>,
    private val query: MutableState<String>,
    private val anchor: MutableIntState,
    private val replacing: MutableState<Boolean>,
    private val reveal: MutableIntState,
    private val replaceFocus: FocusRequester,
    private val findFocus: FocusRequester,
) : (Int) -> Unit {
    /**
     * The direction goes through unchanged; the key handler uses 1 for a plain press and -1 with
     * shift held.
     */
    override fun invoke(direction: Int) {
        step(matches, current, say, finding, scope, value, query, anchor, replacing, reveal, replaceFocus, findFocus, direction)
    }
}
