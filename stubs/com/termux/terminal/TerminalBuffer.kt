/*
 * Stand-in for the Termux terminal library, written for KEEL from its callers (RemoteTerminalBridge,
 * TerminalLinks, OutputAnnouncer, TerminalScreenText, TerminalMouse): a screen of cells with
 * scrollback. Row 0 is the top screen row; negative rows are scrollback, -activeTranscriptRows the
 * oldest.
 */
package com.termux.terminal

/**
 * The cells of one screen (main or alternate) plus up to `transcriptMax` rows of scrollback.
 * Each cell holds a code point (0 for the right half of a wide character) and a packed style.
 */
class TerminalBuffer internal constructor(columns: Int, rows: Int, private val transcriptMax: Int) {
    /** One line of cells; [wrap] is set when its text runs on into the next line. */
    internal class Row(columns: Int) {
        var text = IntArray(columns) { ' '.code }
        var style = LongArray(columns) { STYLE_NORMAL }
        var wrap = false

        /** Blanks cells [from, to) with [eraseStyle]. */
        fun clear(from: Int, to: Int, eraseStyle: Long) {
            for (i in from until to) {
                text[i] = ' '.code
                style[i] = eraseStyle
            }
            wrap = false
        }

        /** Cells up to the last one that is not a plain blank. */
        fun contentLength(): Int {
            var n = text.size
            while (n > 0 && text[n - 1] == ' '.code && style[n - 1] == STYLE_NORMAL) n--
            return n
        }
    }

    internal var columns = columns
        private set
    internal var screenRows = rows
        private set
    private val lines = ArrayDeque<Row>().apply { repeat(rows) { add(Row(columns)) } }

    /** Scrollback rows currently held above the screen. */
    val activeTranscriptRows: Int
        get() = lines.size - screenRows

    /** All text, scrollback first, with wrapped lines joined and trailing blanks dropped. */
    val transcriptTextWithFullLinesJoined: String
        get() = getSelectedText(0, -activeTranscriptRows, columns - 1, screenRows - 1).trimEnd()

    internal fun row(row: Int): Row = lines[activeTranscriptRows + row]

    /** Whether [row]'s text runs on into the next row. */
    fun getLineWrap(row: Int): Boolean = row(row).wrap

    /**
     * Text of the cells from ([x1], [y1]) to ([x2], [y2]) inclusive, in reading order. Rows end with
     * a newline unless they wrap; trailing blanks of a row that does not wrap are left out.
     */
    fun getSelectedText(x1: Int, y1: Int, x2: Int, y2: Int): String {
        val out = StringBuilder()
        val top = maxOf(y1, -activeTranscriptRows)
        val bottom = minOf(y2, screenRows - 1)
        for (r in top..bottom) {
            val row = row(r)
            val from = if (r == y1) x1.coerceIn(0, columns) else 0
            val to = if (r == y2) (x2 + 1).coerceIn(0, columns) else columns
            val segment = StringBuilder()
            for (c in from until to) if (row.text[c] != 0) segment.appendCodePoint(row.text[c])
            val joined = row.wrap && to == columns
            out.append(if (joined) segment else segment.trimEnd(' '))
            if (r < bottom && !joined) out.append('\n')
        }
        return out.toString()
    }

    /** Scrolls rows [top, bottom) up by one; a full-screen scroll keeps the top row as scrollback. */
    internal fun scrollUp(top: Int, bottom: Int, eraseStyle: Long) {
        val base = activeTranscriptRows
        if (top == 0 && bottom == screenRows && transcriptMax > 0) {
            lines.add(Row(columns).apply { clear(0, columns, eraseStyle) })
            if (activeTranscriptRows > transcriptMax) lines.removeFirst()
        } else {
            lines.removeAt(base + top)
            lines.add(base + bottom - 1, Row(columns).apply { clear(0, columns, eraseStyle) })
        }
    }

    /** Scrolls rows [top, bottom) down by one, blanking the top row. */
    internal fun scrollDown(top: Int, bottom: Int, eraseStyle: Long) {
        val base = activeTranscriptRows
        lines.removeAt(base + bottom - 1)
        lines.add(base + top, Row(columns).apply { clear(0, columns, eraseStyle) })
    }

    /** Drops all scrollback. */
    internal fun clearTranscript() {
        repeat(activeTranscriptRows) { lines.removeFirst() }
    }

    /**
     * Resizes to [newColumns] x [newRows], re-wrapping wrapped lines to the new width. [cursor]
     * holds the cursor's row and column and is moved with the text.
     */
    internal fun resize(newColumns: Int, newRows: Int, cursor: IntArray) {
        if (newColumns == columns && newRows == screenRows) return
        val cursorIndex = activeTranscriptRows + cursor[0].coerceIn(0, screenRows - 1)
        var last = lines.size - 1
        while (last > cursorIndex && lines[last].contentLength() == 0) last--
        val out = ArrayDeque<Row>()
        var newCursorIndex = 0
        var newCursorCol = 0
        var i = 0
        while (i <= last) {
            var j = i
            while (j < last && lines[j].wrap) j++
            // The logical line spread over rows i..j, as cells.
            val text = ArrayList<Int>()
            val style = ArrayList<Long>()
            for (k in i..j) {
                val end = if (k < j) columns else lines[k].contentLength()
                for (c in 0 until end) {
                    text.add(lines[k].text[c])
                    style.add(lines[k].style[c])
                }
            }
            val hasCursor = cursorIndex in i..j
            val offset = (cursorIndex - i) * columns + cursor[1]
            val length = if (hasCursor) maxOf(text.size, offset) else text.size
            val start = out.size
            var pos = 0
            do {
                val row = Row(newColumns)
                val n = minOf(newColumns, length - pos)
                for (c in 0 until n) if (pos + c < text.size) {
                    row.text[c] = text[pos + c]
                    row.style[c] = style[pos + c]
                }
                pos += n
                row.wrap = pos < length
                out.add(row)
            } while (pos < length)
            if (hasCursor) {
                val r = offset / newColumns
                if (start + r < out.size) {
                    newCursorIndex = start + r
                    newCursorCol = offset % newColumns
                } else {
                    newCursorIndex = out.size - 1
                    newCursorCol = newColumns - 1
                }
            }
            i = j + 1
        }
        while (out.size < newRows) out.add(Row(newColumns))
        val screenTop = minOf(out.size - newRows, newCursorIndex)
        while (out.size > screenTop + newRows) out.removeLast()
        while (out.size - newRows > transcriptMax) {
            out.removeFirst()
            newCursorIndex--
        }
        lines.clear()
        lines.addAll(out)
        columns = newColumns
        screenRows = newRows
        cursor[0] = (newCursorIndex - activeTranscriptRows).coerceIn(0, newRows - 1)
        cursor[1] = newCursorCol.coerceIn(0, newColumns - 1)
    }

    internal companion object {
        const val FLAG_BOLD = 1
        const val FLAG_DIM = 2
        const val FLAG_ITALIC = 4
        const val FLAG_UNDERLINE = 8
        const val FLAG_INVERSE = 16
        const val FLAG_INVISIBLE = 32
        const val FLAG_STRIKETHROUGH = 64

        /** A style from colour indices (0-258) and flags. */
        fun style(foreground: Int, background: Int, flags: Int): Long =
            foreground.toLong() or (background.toLong() shl 9) or (flags.toLong() shl 18)

        fun foreground(style: Long): Int = (style and 0x1ff).toInt()
        fun background(style: Long): Int = ((style shr 9) and 0x1ff).toInt()
        fun flags(style: Long): Int = (style shr 18).toInt()

        val STYLE_NORMAL = style(TerminalColors.FOREGROUND, TerminalColors.BACKGROUND, 0)
    }
}
