/*
 * Wraps closeFind as a no-argument callback. It passes the same matches, current index, find
 * flags, text value and focus requester that the escape key passes.
 */
package dev.keel.android.feature.editor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue

/** Closes the find bar; [textFocus] is the editor's text field. */
internal class CloseFindAction(
    private val matches: List<IntRange>,
    private val current: Int,
    private val finding: MutableState<Boolean>,
    private val replacing: MutableState<Boolean>,
    private val value: MutableState<TextFieldValue>,
    private val textFocus: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        closeFind(matches, current, finding, replacing, value, textFocus)
    }
}
