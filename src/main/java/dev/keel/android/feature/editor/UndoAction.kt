/*
 * Wraps undo as a no-argument callback over the shared history, text value and history tick, the
 * same call ctrl+z makes.
 */
package dev.keel.android.feature.editor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** Undoes the last edit recorded in [history]. */
internal class UndoAction(
    private val history: EditHistory,
    private val value: MutableState<TextFieldValue>,
    private val historyTick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        undo(history, value, historyTick)
    }
}
