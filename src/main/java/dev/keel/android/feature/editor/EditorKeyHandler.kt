/*
 * Turns one hardware key-down into one editor command by matching key and modifiers, then calls
 * the same helpers the button actions use (openFind, doSave, undo, redo, step, closeFind) with the
 * shared Compose state and focus requesters. Returning true consumes the event, and false lets it
 * pass on. The dirty, matches and current values are fixed when the handler is built, so it sees
 * them only as they were then.
 */
package dev.keel.android.feature.editor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

import dev.keel.core.sftp.TextFiles

import kotlinx.coroutines.CoroutineScope

/**
 * Hardware keys: ctrl+f / ctrl+h open find (h starts with replace open), meta counts as ctrl, ctrl+s
 * saves, ctrl+z undoes, ctrl+shift+z or ctrl+y redoes, F3 and ctrl+g step matches (shift steps back),
 * and escape closes find while it is open. Only key-down is handled.
 */
internal class EditorKeyHandler(
    private val scope: CoroutineScope,
    private val value: MutableState<TextFieldValue>,
    private val query: MutableState<String>,
    private val anchor: MutableIntState,
    private val replacing: MutableState<Boolean>,
    private val finding: MutableState<Boolean>,
    private val reveal: MutableIntState,
    private val replaceFocus: FocusRequester,
    private val findFocus: FocusRequester,
    private val dirty: Boolean,
    private val loaded: MutableState<TextFiles.Text?>,
    private val saving: MutableState<Boolean>,
    private val save: suspend (String, TextFiles.Text) -> Unit,
    private val say: (String) -> Unit,
    private val name: String,
    private val saved: MutableState<String>,
    private val history: EditHistory,
    private val historyTick: MutableIntState,
    private val matches: List<IntRange>,
    private val current: Int,
    private val textFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up returns false, so one press never fires a command twice.
        if (e.type != KeyEventType.KeyDown) return false
        // Meta is treated as ctrl, so command-key shortcuts work too.
        val ctrl = e.isCtrlPressed || e.isMetaPressed
        when {
            // The last argument is false, so find opens without the replace field.
            ctrl && e.key == Key.F -> openFind(scope, value, query, anchor, replacing, finding, reveal, replaceFocus, findFocus, false)
            ctrl && e.key == Key.H -> openFind(scope, value, query, anchor, replacing, finding, reveal, replaceFocus, findFocus, true)
            ctrl && e.key == Key.S -> doSave(dirty, scope, loaded, saving, value, save, say, name, saved)
            // The !isShiftPressed test keeps ctrl+shift+z out of this branch, because when takes
            // the first true branch; it falls through to redo below.
            ctrl && !e.isShiftPressed && e.key == Key.Z -> undo(history, value, historyTick)
            ctrl && ((e.isShiftPressed && e.key == Key.Z) || e.key == Key.Y) -> redo(history, value, historyTick)
            // F3 needs no ctrl, and shift flips the direction: shift+F3 passes -1 and steps back.
            e.key == Key.F3 || (ctrl && e.key == Key.G) ->
                step(matches, current, say, finding, scope, value, query, anchor, replacing, reveal, replaceFocus, findFocus, if (e.isShiftPressed) -1 else 1)
            // Escape is consumed only while find is open; otherwise it reaches else and returns
            // false.
            e.key == Key.Escape && finding.value -> closeFind(matches, current, finding, replacing, value, textFocus)
            else -> return false
        }
        // Every matched branch ends here, so all handled shortcuts consume the event.
        return true
    }
}
