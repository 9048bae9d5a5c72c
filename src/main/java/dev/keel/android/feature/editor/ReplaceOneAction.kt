/*
 * Wraps replaceOne as a no-argument callback. It passes the match list and current index, which
 * were fixed when the action was built, with the replacement text, the edit history and tick, and
 * the anchor and reveal state.
 */
package dev.keel.android.feature.editor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** Replaces the current match with the replacement text. */
internal class ReplaceOneAction(
    private val matches: List<IntRange>,
    private val current: Int,
    private val value: MutableState<TextFieldValue>,
    private val replacement: MutableState<String>,
    private val history: EditHistory,
    private val historyTick: MutableIntState,
    private val anchor: MutableIntState,
    private val reveal: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        replaceOne(matches, current, value, replacement, history, historyTick, anchor, reveal)
    }
}
