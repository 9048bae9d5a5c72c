/*
 * Validates a directory path and wraps it in a quoted cd line ready to write to a shell session.
 */
package dev.keel.core.terminal

/**
 * Builds the line that opens a new session in a folder: ` cd -- 'dir'\r`. The leading
 * space keeps the line apart from the rest of the input; the directory is single-quoted
 * with embedded quotes escaped. Empty, over-long or control-character paths yield `null`.
 */
object CdLine {
    fun of(dir: String): String? {
        if (dir.isEmpty() || dir.length > 4096) return null
        if (dir.any { it < ' ' || (it.code in 0x7F..0x9F) }) return null
        // Each single quote closes the quoting, adds an escaped quote and reopens it, so a'b
        // becomes 'a'\''b'.
        return " cd -- '" + dir.replace("'", "'\\''") + "'\r"
    }
}
