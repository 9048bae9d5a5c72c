/*
 * Finds where the written screen content ends; TerminalMouse uses it to stop selections from
 * running past it.
 */
package dev.keel.android.terminal

import com.termux.terminal.TerminalEmulator

/**
 * End of the written screen content as `row to column` (trailing whitespace excluded): the lowest
 * non-blank row below the cursor, or else the cursor row, at least up to the cursor column.
 */
fun lastWritten(emu: TerminalEmulator): Pair<Int, Int> {
    val screen = emu.screen
    val cols = emu.mColumns
    // Scans upward from the bottom row. For example, with the cursor on row 10 and rows 11–23
    // blank, the result falls back to row 10.
    for (row in (emu.mRows - 1) downTo (emu.cursorRow + 1)) {
        val text = screen.getSelectedText(0, row, cols, row).trimEnd()
        if (text.isNotEmpty()) return row to text.length
    }
    val term = emu.cursorRow
    return term to maxOf(screen.getSelectedText(0, term, cols, term).trimEnd().length, emu.cursorCol)
}
