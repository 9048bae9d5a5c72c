/*
 * Finds the URL under a tapped cell in terminal output. The emulator overload walks up and down
 * from the tapped row while the emulator reports wrapping, reads each row's text, and passes the
 * list to the string overload. That overload joins the rows, turns the row and column into one
 * offset, and returns the URL match that covers it.
 */
package dev.keel.android.terminal

import com.termux.terminal.TerminalEmulator

/**
 * Find the URL (if any) under a character position in terminal output.
 *
 * Works on display rows. Terminals hard-wrap long output at the screen width, so a
 * URL running past the edge arrives split across rows; rows the emulator marks as
 * wrapped are read verbatim and joined before matching, within [MAX_WRAP_ROWS] rows
 * in each direction.
 */
object TerminalLinks {
    /**
     * Matches an http, https or ftp scheme and then a run of URL characters; whitespace or any
     * character outside the class ends the match.
     */
    private val urlRegex = Regex("(?:https?|ftp)://[\\w\\-._~:/?#\\[\\]@!$&'()*+,;=%]+")

    /**
     * [tapped]/[col] are the tapped cell, counted from the top of [rows], which are
     * joined without separators before matching.
     */
    fun urlAt(rows: List<String>, tapped: Int, col: Int): String? {
        if (tapped !in rows.indices) return null
        val joined = rows.joinToString("")
        // Walk to the tapped cell's row, then to its column inside the joined string.
        val abs = rows.take(tapped).sumOf { it.length } + col
        val m = urlRegex.findAll(joined).firstOrNull { abs in it.range }
        return m?.value?.trimEnd('.', ',', ')', ';', '\'', '"')
    }

    // Upper bound on rows stitched in each direction from the tapped row.
    const val MAX_WRAP_ROWS = 40

    /** Whether [row] wraps into the next one; false if the emulator can't tell. */
    fun wrapsOn(emu: TerminalEmulator, row: Int): Boolean =
        runCatching { emu.screen.getLineWrap(row) }.getOrDefault(false)

    /** The URL under [col] on screen row [row]. */
    fun urlAt(emu: TerminalEmulator, row: Int, col: Int): String? {
        // Scrollback rows have negative indices, so top is the oldest row still kept.
        val top = -emu.screen.activeTranscriptRows
        var first = row
        // Walks up while the row above wraps into this one, stopping at the oldest row or after 40
        // steps.
        while (first > top && row - first < MAX_WRAP_ROWS && wrapsOn(emu, first - 1)) first--
        var last = row
        // Walks down while the row wraps into the next one, stopping at the last screen row or
        // after 40 steps; a row that fails to read becomes an empty string.
        while (last < emu.mRows - 1 && last - row < MAX_WRAP_ROWS && wrapsOn(emu, last)) last++
        val group = (first..last).map { r ->
            runCatching { emu.screen.getSelectedText(0, r, emu.mColumns, r) }.getOrNull().orEmpty()
        }
        // row - first is the tapped row's index inside the joined group.
        return urlAt(group, row - first, col)
    }
}
