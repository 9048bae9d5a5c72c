/*
 * Reads each screen row over the full column width, so a row that can't be read becomes an empty
 * string rather than an exception.
 */
package dev.keel.android.terminal

import com.termux.terminal.TerminalEmulator

/**
 * The visible (non-scrollback) text of a terminal emulator's current screen,
 * one string per row.
 */
object TerminalScreenText {
    /** The text of one screen row, trailing whitespace trimmed; empty if it can't be read. */
    fun row(emu: TerminalEmulator, row: Int): String =
        runCatching { emu.screen.getSelectedText(0, row, emu.mColumns - 1, row) }
            .getOrNull()
            ?.trimEnd()
            ?: ""

    /**
     * Always returns exactly mRows entries, so list indices match screen rows.
     */
    fun rows(emu: TerminalEmulator): List<String> =
        (0 until emu.mRows).map { row(emu, it) }

}
