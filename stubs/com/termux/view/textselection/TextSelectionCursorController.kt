/*
 * Stand-in for the Termux terminal-view library, written for KEEL from its callers (TerminalView,
 * TerminalMouse): the two ends of a text selection in a terminal view, as emulator cells.
 */
package com.termux.view.textselection

import android.view.MotionEvent
import com.termux.view.TerminalView

/** Holds the selection of one [TerminalView]; rows are emulator rows (negative in scrollback). */
class TextSelectionCursorController internal constructor(private val view: TerminalView) {
    private val mStartHandle = TextSelectionHandleView()
    private val mEndHandle = TextSelectionHandleView()
    private var startRow = 0
    private var startCol = 0
    private var endRow = 0
    private var endCol = 0

    /** Whether a selection is shown. */
    var isActive = false
        private set

    /** Starts a selection on the word (or cell) under [event]. */
    internal fun show(event: MotionEvent) {
        val emu = view.mEmulator ?: return
        val row = view.getCursorY(event.y + 40f).coerceIn(-emu.screen.activeTranscriptRows, emu.mRows - 1)
        val col = view.getCursorX(event.x).coerceIn(0, emu.mColumns - 1)
        val text = emu.screen.row(row).text
        var start = col
        var end = col
        if (text[col] != ' '.code) {
            while (start > 0 && text[start - 1] != ' '.code) start--
            while (end < emu.mColumns - 1 && text[end + 1] != ' '.code) end++
        }
        startRow = row
        endRow = row
        startCol = start
        endCol = end
        isActive = true
    }

    /** Ends the selection. */
    internal fun hide() {
        isActive = false
    }

    /** The handle nearer to the cell at [row], [col]. */
    internal fun nearestHandle(row: Int, col: Int): TextSelectionHandleView {
        val columns = view.mEmulator?.mColumns ?: 80
        val at = row.toLong() * columns + col
        val start = startRow.toLong() * columns + startCol
        val end = endRow.toLong() * columns + endCol
        return if (Math.abs(at - start) < Math.abs(at - end)) mStartHandle else mEndHandle
    }

    /** Moves [handle] to the cell under the view point ([x], [y]) (y as the view's cursor lookup takes it). */
    fun updatePosition(handle: TextSelectionHandleView, x: Int, y: Int) {
        val emu = view.mEmulator ?: return
        val row = view.getCursorY(y.toFloat()).coerceIn(-emu.screen.activeTranscriptRows, emu.mRows - 1)
        val col = view.getCursorX(x.toFloat()).coerceIn(0, emu.mColumns - 1)
        if (handle === mStartHandle) {
            startRow = row
            startCol = col
        } else {
            endRow = row
            endCol = col
        }
        view.invalidate()
    }

    /** Fills [selectors] with the selection in reading order: row1, row2, column1, column2. */
    fun getSelectors(selectors: IntArray) {
        val swap = endRow < startRow || (endRow == startRow && endCol < startCol)
        selectors[0] = if (swap) endRow else startRow
        selectors[1] = if (swap) startRow else endRow
        selectors[2] = if (swap) endCol else startCol
        selectors[3] = if (swap) startCol else endCol
    }
}
