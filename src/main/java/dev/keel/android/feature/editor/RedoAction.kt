/*
 * Wraps redo as a no-argument callback over the shared history, text value and history tick, the
 * same call ctrl+y makes.
 */
package dev.keel.android.feature.editor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** Reapplies the last edit that undo took back. */
internal class RedoAction(
    private val history: EditHistory,
    private val value: MutableState<TextFieldValue>,
    private val historyTick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        redo(history, value, historyTick)
    }
}
