/*
 * Turns the emulator's screen updates into text for a screen reader. Call onScreenUpdate on every
 * update: it advances an absolute row count and queues the rows between the previous and current
 * cursor positions into a capped pending list. Call markInput before sending a keystroke so the
 * prompt row is skipped, and call take to drain the queued lines into one string. All three calls
 * share scrolled, lastAbs, pending, tail and dropped.
 */
package dev.keel.android.terminal

import com.termux.terminal.TerminalEmulator

/**
 * Derives "what just scrolled off" from the emulator's screen updates, so a reader hears
 * only new terminal output.
 *
 * It accumulates [TerminalEmulator.scrollCounter] into an absolute row count. Rows at or
 * below (scrolled + cursorRow) are still on screen; rows above it are read once each.
 * A row that wraps on from the previous one is joined to the pending line.
 */
class OutputAnnouncer(private val maxLines: Int = 12) {
    /**
     * Running sum of scrollCounter; adding cursorRow to it gives a row number that stays fixed
     * while the screen scrolls.
     */
    private var scrolled = 0L
    /**
     * Absolute cursor row at the previous update; when it is null, the next update only records a
     * position.
     */
    private var lastAbs: Long? = null
    private val pending = ArrayList<String>()
    /**
     * Count of lines evicted past maxLines since the last take.
     */
    private var dropped = 0

    /** Raw text of the latest pending line, extended while following rows wrap onto it. */
    private var tail = ""

    /** Absolute row of the prompt line when a keystroke went out; that row is never read back. */
    private var inputLine: Long? = null

    /** Forget the pending lines and the last read position. */
    fun reset() {
        // scrolled is kept, so absolute rows stay consistent after a reset.
        lastAbs = null
        pending.clear()
        dropped = 0
    }

    /** Record the prompt line before a keystroke goes out. */
    fun markInput(emu: TerminalEmulator) {
        inputLine = scrolled + emu.cursorRow
    }

    /** Absorb the lines that scrolled off since the last update. */
    fun onScreenUpdate(emu: TerminalEmulator) {
        scrolled += emu.scrollCounter
        // Full-screen programs on the alternate buffer are not announced; forget position.
        if (emu.isAlternateBufferActive) {
            lastAbs = null
            pending.clear()
            dropped = 0
            return
        }
        // For example, with scrolled 100 and cursorRow 5, bottom is 105; if last was 102, rows 102
        // to 104 are read and the cursor row is not.
        val bottom = scrolled + emu.cursorRow
        val last = lastAbs
        lastAbs = bottom
        // First update, or the cursor did not move down: nothing new to read.
        if (last == null || bottom <= last) return

        // Never read above the oldest row the transcript still holds.
        val transcriptFromTop = scrolled - emu.screen.activeTranscriptRows
        // With scrolled 100 and 40 transcript rows, the clamp gives 60, so the computed row never
        // goes below the top of the transcript.
        val from = maxOf(last, transcriptFromTop)
        for (abs in from until bottom) {
            if (abs == inputLine) continue
            // Converts back to a screen-relative row, which is negative for rows that have moved
            // into the transcript.
            val row = (abs - scrolled).toInt()
            // Guard so one bad row cannot throw out of the render callback.
            val text = runCatching {
                emu.screen.getSelectedText(0, row, emu.mColumns - 1, row)
            }.getOrNull().orEmpty()
            // A row wrapped on from the one above continues the pending line.
            if (abs > from && abs - 1 != inputLine && pending.isNotEmpty() && tail.isNotEmpty() &&
                TerminalLinks.wrapsOn(emu, row - 1)
            ) {
                // tail keeps the untrimmed text so spacing inside the joined line survives, and
                // the pending entry is replaced with the trimmed join.
                tail += text
                pending[pending.lastIndex] = tail.trimEnd()
                continue
            }
            val line = text.trimEnd()
            if (line.isBlank()) {
                // Clearing tail stops a later wrapped row from being glued onto text before the
                // blank row.
                tail = ""
            } else {
                tail = text
                pending.add(line)
                // With maxLines 12, a thirteenth line evicts the oldest one and raises dropped to
                // 1.
                if (pending.size > maxLines) {
                    pending.removeAt(0)
                    dropped++
                }
            }
        }
    }

    /**
     * The pending lines since the last take, or null when there is nothing new — cleared so
     * each line is spoken once.
     *
     * Carries a count of the lines dropped past [maxLines] since the last take.
     */
    fun take(): String? {
        if (pending.isEmpty()) return null
        val lost = dropped
        // With dropped 3, this gives "3 lines before these." on its own line, ahead of the lines
        // themselves.
        val prefix = if (lost > 0) "$lost ${if (lost == 1) "line" else "lines"} before these.\n" else ""
        val text = prefix + pending.joinToString("\n")
        pending.clear()
        dropped = 0
        // Clears the skipped prompt row, so only a fresh markInput suppresses a row again.
        inputLine = null
        tail = ""
        return text
    }
}
