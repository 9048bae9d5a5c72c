/*
 * Wraps replaceAll as a no-argument callback. It passes the live query, match-case flag and
 * replacement, so the latest find settings are used, and the history and tick so the change is
 * recorded.
 */
package dev.keel.android.feature.editor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** Replaces every match of the query with the replacement text. */
internal class ReplaceAllAction(
    private val say: (String) -> Unit,
    private val value: MutableState<TextFieldValue>,
    private val query: MutableState<String>,
    private val matchCase: MutableState<Boolean>,
    private val replacement: MutableState<String>,
    private val history: EditHistory,
    private val historyTick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        replaceAll(say, value, query, matchCase, replacement, history, historyTick)
    }
}
