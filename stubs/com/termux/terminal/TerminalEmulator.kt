/*
 * Stand-in for the Termux terminal library, written for KEEL from its callers (RemoteTerminalBridge,
 * LiveSession and the terminal screen): a VT100/xterm subset that turns remote output into the
 * cells of a TerminalBuffer. It handles UTF-8 text, C0 controls, the common CSI sequences (cursor
 * moves, erase, insert/delete, scroll region, SGR colours), the alternate screen, DEC modes
 * (application cursor keys and keypad, mouse tracking, bracketed paste), titles, and answers
 * device-attribute and cursor-position queries through the session.
 */
package com.termux.terminal

import com.termux.terminal.TerminalBuffer.Companion.FLAG_BOLD
import com.termux.terminal.TerminalBuffer.Companion.FLAG_DIM
import com.termux.terminal.TerminalBuffer.Companion.FLAG_INVERSE
import com.termux.terminal.TerminalBuffer.Companion.FLAG_INVISIBLE
import com.termux.terminal.TerminalBuffer.Companion.FLAG_ITALIC
import com.termux.terminal.TerminalBuffer.Companion.FLAG_STRIKETHROUGH
import com.termux.terminal.TerminalBuffer.Companion.FLAG_UNDERLINE

/** A terminal screen fed with the remote side's output; replies go to [session]. */
class TerminalEmulator(
    private val session: TerminalSession,
    columns: Int,
    rows: Int,
    transcriptRows: Int,
    client: TerminalSessionClient,
) {
    /** Screen width in cells. */
    @JvmField
    var mColumns = columns

    /** Screen height in rows. */
    @JvmField
    var mRows = rows

    /** This emulator's colour table. */
    @JvmField
    val mColors = TerminalColors()

    internal var client: TerminalSessionClient = client

    private val mainBuffer = TerminalBuffer(columns, rows, transcriptRows)
    private val altBuffer = TerminalBuffer(columns, rows, 0)

    /** The buffer shown: the main one, or the alternate one while a full-screen program runs. */
    var screen: TerminalBuffer = mainBuffer
        private set

    /** Cursor row, 0 at the top of the screen. */
    var cursorRow = 0
        private set

    /** Cursor column, 0 at the left. */
    var cursorCol = 0
        private set

    /** Full-screen scrolls since the view last cleared the count. */
    var scrollCounter = 0
        private set

    /** Title last set by OSC 0 or 2. */
    var title: String? = null
        private set

    /** Cursor style: 0 block, 1 underline, 2 bar. */
    var cursorStyle = 0
        private set

    /** False while the remote has hidden the cursor (DECTCEM). */
    var isCursorEnabled = true
        private set

    /** DECCKM: arrows send ESC O x. */
    var isCursorKeysApplicationMode = false
        private set

    /** DECKPAM: the keypad sends ESC O x. */
    var isKeypadApplicationMode = false
        private set

    private var mouseTracking = 0
    private var sgrMouse = false
    private var bracketedPaste = false
    private var autoWrap = true
    private var originMode = false
    private var insertMode = false
    private var lineDrawing = false
    private var aboutToWrap = false
    private var style = TerminalBuffer.STYLE_NORMAL
    private var top = 0
    private var bottom = rows
    private var lastPrinted = ' '.code

    private class SavedCursor(var row: Int = 0, var col: Int = 0, var style: Long = TerminalBuffer.STYLE_NORMAL)
    private val savedMain = SavedCursor()
    private val savedAlt = SavedCursor()

    // Parser state.
    private var state = GROUND
    private val params = IntArray(16)
    private var paramIndex = 0
    private var marker = 0
    private var intermediate = 0
    private val osc = StringBuilder()
    private var utf8Remaining = 0
    private var utf8CodePoint = 0

    /** Whether the remote asked for mouse reports (modes 1000, 1002, 1003). */
    val isMouseTrackingActive: Boolean
        get() = mouseTracking != 0

    /** Whether the alternate screen is shown. */
    val isAlternateBufferActive: Boolean
        get() = screen === altBuffer

    /** Parses [length] bytes of remote output from [buffer]. */
    fun append(buffer: ByteArray, length: Int) {
        for (i in 0 until length) decode(buffer[i].toInt() and 0xff)
    }

    /** Sends pasted [text] with newlines as CR, wrapped in ESC[200~ … ESC[201~ in bracketed-paste mode. */
    fun paste(text: String) {
        var body = text.replace("\r\n", "\r").replace('\n', '\r')
        // Inside brackets an ESC could end the paste early and run as a command, so it is dropped.
        if (bracketedPaste) body = "\u001b[200~" + body.replace("\u001b", "") + "\u001b[201~"
        session.write(body)
    }

    /** Takes the cursor style from the client. */
    fun setCursorStyle() {
        // A null from the client keeps the current style here, and any number is taken as it is;
        // Termux instead falls back to its default style when the client gives null or a value
        // outside its list of styles.
        client.getTerminalCursorStyle()?.let { cursorStyle = it }
    }

    /** Text of the cells from ([x1], [y1]) to ([x2], [y2]) of the shown buffer. */
    fun getSelectedText(x1: Int, y1: Int, x2: Int, y2: Int): String = screen.getSelectedText(x1, y1, x2, y2)

    /** Resets [scrollCounter] once the view has taken the scrolls into account. */
    fun clearScrollCounter() {
        scrollCounter = 0
    }

    /** Resizes the screen to [columns] x [rows], keeping (and re-wrapping) the text. */
    fun resize(columns: Int, rows: Int) {
        if (columns == mColumns && rows == mRows) return
        val cursor = intArrayOf(cursorRow, cursorCol)
        screen.resize(columns, rows, cursor)
        val other = if (screen === mainBuffer) altBuffer else mainBuffer
        val saved = if (other === mainBuffer) savedMain else savedAlt
        val otherCursor = intArrayOf(saved.row, saved.col)
        other.resize(columns, rows, otherCursor)
        saved.row = otherCursor[0]
        saved.col = otherCursor[1]
        mColumns = columns
        mRows = rows
        cursorRow = cursor[0]
        cursorCol = cursor[1]
        top = 0
        bottom = rows
        aboutToWrap = false
    }

    /**
     * Reports a mouse [button] (0 left, 1 middle, 2 right, 64/65 wheel) at 1-based [column] and
     * [row] when the remote tracks the mouse.
     */
    fun sendMouseEvent(button: Int, column: Int, row: Int, pressed: Boolean) {
        // Termux's sendMouseEvent does not check the tracking mode itself, leaving that to its
        // callers; this stub sends nothing while tracking is off.
        if (mouseTracking == 0) return
        val col = column.coerceIn(1, mColumns)
        val r = row.coerceIn(1, mRows)
        if (sgrMouse) {
            session.write("\u001b[<$button;$col;$r" + if (pressed) "M" else "m")
        } else if (col <= 95 && r <= 95) {
            // Legacy reports stop at column or row 95 here, so 32 plus the coordinate stays below
            // 0x80 and encodes as one byte when the string is written; Termux writes raw bytes and
            // accepts coordinates up to 223.
            val b = if (pressed) button else 3
            session.write("\u001b[M" + (32 + b).toChar() + (32 + col).toChar() + (32 + r).toChar())
        }
    }

    private fun decode(b: Int) {
        if (utf8Remaining > 0) {
            if (b and 0xc0 == 0x80) {
                utf8CodePoint = (utf8CodePoint shl 6) or (b and 0x3f)
                if (--utf8Remaining == 0) process(utf8CodePoint)
                return
            }
            utf8Remaining = 0
            process(0xfffd)
        }
        when {
            b < 0x80 -> process(b)
            b and 0xe0 == 0xc0 -> { utf8CodePoint = b and 0x1f; utf8Remaining = 1 }
            b and 0xf0 == 0xe0 -> { utf8CodePoint = b and 0x0f; utf8Remaining = 2 }
            b and 0xf8 == 0xf0 -> { utf8CodePoint = b and 0x07; utf8Remaining = 3 }
            else -> process(0xfffd)
        }
    }

    private fun process(cp: Int) {
        when (state) {
            GROUND -> if (cp < 0x20 || cp == 0x7f) control(cp) else print(cp)
            ESCAPE -> if (cp < 0x20) control(cp) else escape(cp)
            CHARSET -> {
                // Only the G0 set chosen with ESC ( is tracked, and SO/SI (0x0e, 0x0f) are ignored
                // by control(), unlike Termux, which also keeps G1 and switches between the sets
                // with SO/SI.
                if (intermediate == '('.code) lineDrawing = cp == '0'.code
                state = GROUND
            }
            CSI -> if (cp < 0x20) control(cp) else csi(cp)
            OSC -> when (cp) {
                7 -> { endOsc(); state = GROUND }
                0x1b -> { endOsc(); state = ESCAPE }
                else -> if (osc.length < 4096) osc.appendCodePoint(cp)
            }
            DCS -> when (cp) {
                7 -> state = GROUND
                0x1b -> state = ESCAPE
            }
        }
    }

    private fun control(cp: Int) {
        when (cp) {
            7 -> client.onBell(session)
            8 -> if (cursorCol > 0) { cursorCol--; aboutToWrap = false }
            9 -> tab(1)
            10, 11, 12 -> lineFeed()
            13 -> { cursorCol = 0; aboutToWrap = false }
            0x18, 0x1a -> state = GROUND
            0x1b -> { state = ESCAPE; intermediate = 0 }
        }
    }

    private fun escape(cp: Int) {
        state = GROUND
        when (cp.toChar()) {
            '[' -> { state = CSI; params.fill(-1); paramIndex = 0; marker = 0; intermediate = 0 }
            ']' -> { state = OSC; osc.setLength(0) }
            'P' -> state = DCS
            '(', ')', '*', '+', '#', '%', ' ' -> { state = CHARSET; intermediate = cp }
            '7' -> saveCursor()
            '8' -> restoreCursor()
            'D' -> lineFeed()
            'E' -> { cursorCol = 0; lineFeed() }
            'M' -> reverseIndex()
            'c' -> reset()
            '=' -> isKeypadApplicationMode = true
            '>' -> isKeypadApplicationMode = false
        }
    }

    private fun csi(cp: Int) {
        when (cp) {
            in '0'.code..'9'.code -> {
                val p = params[paramIndex].coerceAtLeast(0)
                params[paramIndex] = minOf(p * 10 + (cp - '0'.code), 9999)
            }
            ';'.code, ':'.code -> if (paramIndex < params.size - 1) paramIndex++
            '?'.code, '>'.code, '<'.code, '='.code -> marker = cp
            in 0x20..0x2f -> intermediate = cp
            in 0x40..0x7e -> { state = GROUND; dispatch(cp.toChar()) }
        }
    }

    private fun arg(i: Int, default: Int): Int = if (i <= paramIndex && params[i] >= 0) params[i] else default

    /** A count argument: absent or 0 means 1. */
    private fun count(i: Int): Int = arg(i, 1).coerceAtLeast(1)

    private fun dispatch(final: Char) {
        if (marker == '?'.code) {
            when (final) {
                'h', 'l' -> for (i in 0..paramIndex) setPrivateMode(arg(i, 0), final == 'h')
                'J' -> eraseInDisplay(arg(0, 0))
                'K' -> eraseInLine(arg(0, 0))
            }
            return
        }
        if (marker == '>'.code) {
            if (final == 'c') session.write("\u001b[>1;10;0c")
            return
        }
        if (marker != 0) return
        if (intermediate == ' '.code) {
            if (final == 'q') cursorStyle = when (arg(0, 0)) { 3, 4 -> 1; 5, 6 -> 2; else -> 0 }
            return
        }
        if (intermediate == '!'.code) {
            if (final == 'p') softReset()
            return
        }
        if (intermediate != 0) return
        aboutToWrap = aboutToWrap && final == 'm'
        val row = screen.row(cursorRow)
        when (final) {
            '@' -> {
                val n = minOf(count(0), mColumns - cursorCol)
                row.text.copyInto(row.text, cursorCol + n, cursorCol, mColumns - n)
                row.style.copyInto(row.style, cursorCol + n, cursorCol, mColumns - n)
                blank(row, cursorCol, cursorCol + n)
            }
            'A' -> cursorRow = maxOf(if (cursorRow >= top) top else 0, cursorRow - count(0))
            'B' -> cursorRow = minOf(if (cursorRow < bottom) bottom - 1 else mRows - 1, cursorRow + count(0))
            'C', 'a' -> cursorCol = minOf(mColumns - 1, cursorCol + count(0))
            'D' -> cursorCol = maxOf(0, cursorCol - count(0))
            'E' -> { cursorRow = minOf(mRows - 1, cursorRow + count(0)); cursorCol = 0 }
            'F' -> { cursorRow = maxOf(0, cursorRow - count(0)); cursorCol = 0 }
            'G', '`' -> cursorCol = (count(0) - 1).coerceIn(0, mColumns - 1)
            'H', 'f' -> moveTo(count(0) - 1, count(1) - 1)
            'I' -> tab(count(0))
            'Z' -> repeat(count(0)) { cursorCol = if (cursorCol == 0) 0 else (cursorCol - 1) / 8 * 8 }
            'J' -> eraseInDisplay(arg(0, 0))
            'K' -> eraseInLine(arg(0, 0))
            'L' -> if (cursorRow in top until bottom) {
                repeat(minOf(count(0), bottom - cursorRow)) { screen.scrollDown(cursorRow, bottom, eraseStyle()) }
            }
            'M' -> if (cursorRow in top until bottom) {
                repeat(minOf(count(0), bottom - cursorRow)) { screen.scrollUp(cursorRow, bottom, eraseStyle()) }
            }
            'P' -> {
                val n = minOf(count(0), mColumns - cursorCol)
                row.text.copyInto(row.text, cursorCol, cursorCol + n, mColumns)
                row.style.copyInto(row.style, cursorCol, cursorCol + n, mColumns)
                blank(row, mColumns - n, mColumns)
            }
            'S' -> repeat(count(0)) { scrollUp() }
            'T' -> repeat(count(0)) { screen.scrollDown(top, bottom, eraseStyle()) }
            'X' -> blank(row, cursorCol, minOf(mColumns, cursorCol + count(0)))
            'b' -> repeat(count(0)) { print(lastPrinted) }
            'c' -> if (arg(0, 0) == 0) session.write("\u001b[?1;2c")
            'd' -> moveTo(count(0) - 1, cursorCol)
            'e' -> cursorRow = minOf(mRows - 1, cursorRow + count(0))
            'h', 'l' -> if (arg(0, 0) == 4) insertMode = final == 'h'
            'm' -> selectGraphicRendition()
            'n' -> when (arg(0, 0)) {
                5 -> session.write("\u001b[0n")
                6 -> session.write("\u001b[${cursorRow + 1 - (if (originMode) top else 0)};${cursorCol + 1}R")
            }
            'r' -> {
                val t = count(0) - 1
                val b = arg(1, mRows).let { if (it == 0) mRows else minOf(it, mRows) }
                if (t < b - 1) {
                    top = t
                    bottom = b
                    moveTo(0, 0)
                }
            }
            's' -> saveCursor()
            'u' -> restoreCursor()
            't' -> if (arg(0, 0) == 18) session.write("\u001b[8;$mRows;${mColumns}t")
        }
    }

    private fun setPrivateMode(mode: Int, on: Boolean) {
        when (mode) {
            1 -> isCursorKeysApplicationMode = on
            6 -> { originMode = on; moveTo(0, 0) }
            7 -> autoWrap = on
            25 -> isCursorEnabled = on
            1000, 1002, 1003 -> mouseTracking = if (on) mode else 0
            1006 -> sgrMouse = on
            2004 -> bracketedPaste = on
            47, 1047 -> useAlternateBuffer(on)
            1048 -> if (on) saveCursor() else restoreCursor()
            1049 -> if (on) {
                saveCursor()
                useAlternateBuffer(true)
            } else {
                useAlternateBuffer(false)
                restoreCursor()
            }
        }
    }

    private fun useAlternateBuffer(on: Boolean) {
        if (on == isAlternateBufferActive) return
        screen = if (on) altBuffer else mainBuffer
        if (on) for (r in 0 until mRows) blank(screen.row(r), 0, mColumns)
        aboutToWrap = false
    }

    private fun selectGraphicRendition() {
        var fg = TerminalBuffer.foreground(style)
        var bg = TerminalBuffer.background(style)
        var flags = TerminalBuffer.flags(style)
        var i = 0
        while (i <= paramIndex) {
            when (val p = arg(i, 0)) {
                0 -> { fg = TerminalColors.FOREGROUND; bg = TerminalColors.BACKGROUND; flags = 0 }
                1 -> flags = flags or FLAG_BOLD
                2 -> flags = flags or FLAG_DIM
                3 -> flags = flags or FLAG_ITALIC
                4 -> flags = flags or FLAG_UNDERLINE
                7 -> flags = flags or FLAG_INVERSE
                8 -> flags = flags or FLAG_INVISIBLE
                9 -> flags = flags or FLAG_STRIKETHROUGH
                22 -> flags = flags and (FLAG_BOLD or FLAG_DIM).inv()
                23 -> flags = flags and FLAG_ITALIC.inv()
                24 -> flags = flags and FLAG_UNDERLINE.inv()
                27 -> flags = flags and FLAG_INVERSE.inv()
                28 -> flags = flags and FLAG_INVISIBLE.inv()
                29 -> flags = flags and FLAG_STRIKETHROUGH.inv()
                in 30..37 -> fg = p - 30
                39 -> fg = TerminalColors.FOREGROUND
                in 40..47 -> bg = p - 40
                49 -> bg = TerminalColors.BACKGROUND
                in 90..97 -> fg = p - 90 + 8
                in 100..107 -> bg = p - 100 + 8
                38, 48 -> {
                    // 38;5;n picks from the table; 38;2;r;g;b is matched to the 6x6x6 cube.
                    val color = when (arg(i + 1, -1)) {
                        5 -> arg(i + 2, 0).coerceIn(0, 255).also { i += 2 }
                        // Termux stores 24-bit colours exactly; this stub rounds each channel to
                        // one of six cube levels, e.g. 38;2;255;128;0 gives levels 5, 3, 0 and
                        // index 16 + 180 + 18 + 0 = 214.
                        2 -> {
                            fun level(v: Int) = (v.coerceIn(0, 255) * 5 + 127) / 255
                            (16 + 36 * level(arg(i + 2, 0)) + 6 * level(arg(i + 3, 0)) + level(arg(i + 4, 0)))
                                .also { i += 4 }
                        }
                        else -> -1
                    }
                    if (color >= 0) if (p == 38) fg = color else bg = color
                }
            }
            i++
        }
        style = TerminalBuffer.style(fg, bg, flags)
    }

    private fun endOsc() {
        val text = osc.toString()
        val split = text.indexOf(';')
        if (split < 0) return
        // Only titles (OSC 0 and 2) are handled; other OSC commands such as palette or
        // default-colour changes (OSC 4, 10, 11), which Termux acts on, are dropped here.
        when (text.substring(0, split)) {
            "0", "2" -> {
                val newTitle = text.substring(split + 1)
                if (newTitle != title) {
                    title = newTitle
                    client.onTitleChanged(session)
                }
            }
        }
    }

    private fun print(codePoint: Int) {
        var cp = codePoint
        if (lineDrawing && cp in 0x60..0x7e) cp = LINE_DRAWING[cp - 0x60].code
        val width = charWidth(cp)
        if (width == 0) return
        if (aboutToWrap) {
            screen.row(cursorRow).wrap = true
            lineFeed()
            cursorCol = 0
        }
        aboutToWrap = false
        if (width == 2 && cursorCol == mColumns - 1) {
            if (!autoWrap) return
            blank(screen.row(cursorRow), cursorCol, mColumns)
            screen.row(cursorRow).wrap = true
            lineFeed()
            cursorCol = 0
        }
        val row = screen.row(cursorRow)
        if (insertMode) {
            row.text.copyInto(row.text, cursorCol + width, cursorCol, mColumns - width)
            row.style.copyInto(row.style, cursorCol + width, cursorCol, mColumns - width)
        }
        // Writing over half of a wide character blanks its other half.
        if (row.text[cursorCol] == 0 && cursorCol > 0) row.text[cursorCol - 1] = ' '.code
        val end = cursorCol + width
        if (end < mColumns && row.text[end] == 0) row.text[end] = ' '.code
        row.text[cursorCol] = cp
        row.style[cursorCol] = style
        if (width == 2) {
            row.text[cursorCol + 1] = 0
            row.style[cursorCol + 1] = style
        }
        lastPrinted = cp
        if (end >= mColumns) {
            cursorCol = mColumns - 1
            aboutToWrap = autoWrap
        } else {
            cursorCol = end
        }
    }

    private fun lineFeed() {
        aboutToWrap = false
        if (cursorRow == bottom - 1) scrollUp() else if (cursorRow < mRows - 1) cursorRow++
    }

    private fun reverseIndex() {
        aboutToWrap = false
        if (cursorRow == top) screen.scrollDown(top, bottom, eraseStyle()) else if (cursorRow > 0) cursorRow--
    }

    private fun scrollUp() {
        screen.scrollUp(top, bottom, eraseStyle())
        if (top == 0 && bottom == mRows) scrollCounter++
    }

    private fun tab(n: Int) {
        repeat(n) { cursorCol = minOf(mColumns - 1, (cursorCol / 8 + 1) * 8) }
    }

    private fun moveTo(row: Int, col: Int) {
        val offset = if (originMode) top else 0
        val maxRow = if (originMode) bottom - 1 else mRows - 1
        cursorRow = (row + offset).coerceIn(offset, maxRow)
        cursorCol = col.coerceIn(0, mColumns - 1)
        aboutToWrap = false
    }

    private fun eraseStyle(): Long =
        TerminalBuffer.style(TerminalColors.FOREGROUND, TerminalBuffer.background(style), 0)

    private fun blank(row: TerminalBuffer.Row, from: Int, to: Int) {
        val wrap = row.wrap
        row.clear(from, to, eraseStyle())
        row.wrap = wrap && to < mColumns
    }

    private fun eraseInLine(mode: Int) {
        val row = screen.row(cursorRow)
        when (mode) {
            0 -> blank(row, cursorCol, mColumns)
            1 -> blank(row, 0, cursorCol + 1)
            2 -> blank(row, 0, mColumns)
        }
    }

    private fun eraseInDisplay(mode: Int) {
        when (mode) {
            0 -> {
                eraseInLine(0)
                for (r in cursorRow + 1 until mRows) blank(screen.row(r), 0, mColumns)
            }
            1 -> {
                for (r in 0 until cursorRow) blank(screen.row(r), 0, mColumns)
                eraseInLine(1)
            }
            2 -> for (r in 0 until mRows) blank(screen.row(r), 0, mColumns)
            3 -> screen.clearTranscript()
        }
    }

    private fun saveCursor() {
        val saved = if (isAlternateBufferActive) savedAlt else savedMain
        saved.row = cursorRow
        saved.col = cursorCol
        saved.style = style
    }

    private fun restoreCursor() {
        val saved = if (isAlternateBufferActive) savedAlt else savedMain
        cursorRow = saved.row.coerceIn(0, mRows - 1)
        cursorCol = saved.col.coerceIn(0, mColumns - 1)
        style = saved.style
        aboutToWrap = false
    }

    private fun softReset() {
        style = TerminalBuffer.STYLE_NORMAL
        top = 0
        bottom = mRows
        originMode = false
        insertMode = false
        autoWrap = true
        isCursorEnabled = true
        isCursorKeysApplicationMode = false
        isKeypadApplicationMode = false
        lineDrawing = false
    }

    private fun reset() {
        softReset()
        useAlternateBuffer(false)
        mouseTracking = 0
        sgrMouse = false
        bracketedPaste = false
        eraseInDisplay(2)
        moveTo(0, 0)
        mColors.reset()
    }

    private companion object {
        const val GROUND = 0
        const val ESCAPE = 1
        const val CHARSET = 2
        const val CSI = 3
        const val OSC = 4
        const val DCS = 5

        /** DEC special graphics for 0x60-0x7e. */
        const val LINE_DRAWING = "◆▒␉␌␍␊°±␤␋┘┐┌└┼⎺⎻─⎼⎽├┤┴┬│≤≥π≠£·"

        /** Cells a code point takes: 0 for combining marks, 2 for East Asian wide characters. */
        fun charWidth(cp: Int): Int {
            if (cp < 0x300) return 1
            val type = Character.getType(cp)
            if (type == Character.NON_SPACING_MARK.toInt() || type == Character.ENCLOSING_MARK.toInt() ||
                type == Character.FORMAT.toInt()
            ) return 0
            // Wide characters are found from a few fixed ranges here, while Termux looks widths up
            // in its WcWidth tables, so some code points can get a different cell count than in
            // Termux.
            val wide = cp in 0x1100..0x115f || (cp in 0x2e80..0xa4cf && cp != 0x303f) ||
                cp in 0xac00..0xd7a3 || cp in 0xf900..0xfaff || cp in 0xfe30..0xfe4f ||
                cp in 0xff00..0xff60 || cp in 0xffe0..0xffe6 || cp in 0x1f300..0x1f64f ||
                cp in 0x1f900..0x1f9ff || cp in 0x20000..0x3fffd
            return if (wide) 2 else 1
        }
    }
}
