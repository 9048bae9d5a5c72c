/*
 * Decides what a remote entry's preview sheet shows: a folder summary, inline image bytes, decoded
 * text, or a reason for showing nothing. `of` lists directories, resolves symlinks by stat, and
 * rejects non-files and empty files from metadata. Likely images are read through `head` with the
 * image cap and sniffed by magic bytes, falling back to text; everything else reads at most
 * `TEXT_BYTES` and goes through `text`. `head` stops the download early by throwing `Enough` from
 * its sink once the cap is reached. `picture` is the image path alone, with no stat.
 */
package dev.keel.core.sftp

import dev.keel.core.KeelException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * What to show when a file is opened: a read-only text view, an inline image, or — when the bytes are
 * neither — a precise reason. Magic bytes, not extensions, decide (a renamed ELF isn't a picture).
 */
object Preview {
    /**
     * The four outcomes `of` can return; `picture` returns raw bytes or null instead.
     */
    sealed interface Result {
        /** Decoded text; [truncated] when only the head was read. */
        data class Text(val text: String, val truncated: Boolean) : Result

        /** Image bytes, small enough to show inline. */
        class Image(val bytes: ByteArray) : Result

        /** Not previewable — [why] says how, instead of leaving a blank sheet. */
        data class None(val why: Why) : Result

        /** "It's a folder": what's in it. */
        data class Folder(val folders: Int, val files: Int, val names: List<String>, val more: Int) : Result
    }

    /** Why nothing is shown, so the sheet can say so instead of going blank. */
    enum class Why { BINARY, EMPTY, SPECIAL }

    /** Most bytes read for a text preview. */
    const val TEXT_BYTES = 256 * 1024

    /** Largest image we'll show inline. */
    const val IMAGE_BYTES = 10L * 1024 * 1024

    /**
     * Only a gate in `mayBeImage` before any download; the magic-byte check still decides.
     */
    private val imageExts = setOf("png", "jpg", "jpeg", "jpe", "gif", "webp", "bmp")

    /** Thrown by the capped sink to stop a download once enough bytes are kept. */
    private class Enough : IOException("enough")

    /** True iff [b] starts with a magic number we decode natively (not by extension). */
    fun isImage(b: ByteArray): Boolean {
        // Out-of-range indexes give -1, which no byte matches, so a short array never passes a
        // signature test.
        fun at(i: Int) = if (i < b.size) b[i].toInt() and 0xff else -1
        fun ascii(i: Int, s: String): Boolean {
            if (s.isEmpty()) return true
            return s.indices.all { k -> at(i + k) == s[k].code }
        }
        return (
        at(0) == 0x89 && ascii(1, "PNG") || // PNG
            (at(0) == 0xff && at(1) == 0xd8 && at(2) == 0xff) || // JPEG
            ascii(0, "GIF87a") || ascii(0, "GIF89a") || // GIF
            (ascii(0, "RIFF") && ascii(8, "WEBP")) || // WebP
            (ascii(0, "BM") && b.size > 26) // BMP
        )
    }

    /**
     * Whether [name]/[size] is even possible to show inline — from metadata alone, so a huge file is
     * refused before a single body byte is downloaded. The byte check in [of] still decides.
     */
    fun mayBeImage(name: String, size: Long): Boolean {
        // Zero-length and oversized files are refused: 10485760 bytes passes, 10485761 does not.
        if (size !in 1..IMAGE_BYTES) return false
        // No dot gives "", which isn't in the set; "photo.PNG" gives "png".
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in imageExts
    }

    /**
     * Decode [head] as text, or `null` when it isn't — NUL early ⇒ binary; a non-UTF-8 body is handed
     * back as ISO-8859-1 rather than rejected. [wholeFile] says whether [head] is the whole file; if not,
     * a split UTF-8 sequence at the end and the last partial line are dropped and the result is marked
     * truncated.
     */
    fun text(head: ByteArray, wholeFile: Boolean): Result.Text? {
        if (head.take(8192).any { it.toInt() == 0 }) return null // NUL early ⇒ binary
        // A head read can cut a multibyte char mid-sequence — trim the straddle, else REPORT decoding
        // rejects a valid file and we'd wrongly say "not text". Up to four trailing continuation bytes
        // are dropped together with the lead byte before them.
        var n = head.size
        if (!wholeFile) {
            var conts = 0
            // Counts trailing 10xxxxxx bytes; if the byte before them has its high bit set, it and
            // they are dropped. Trailing E2 82 gives conts 1 and lead E2, so n falls by 2;
            // trailing ASCII leaves n alone. A complete final character such as C3 A9 is dropped
            // the same way.
            while (conts < 4 && n - conts > 0 && head[n - 1 - conts].toInt() and 0xC0 == 0x80) conts++
            if (n - conts > 0 && head[n - 1 - conts].toInt() and 0x80 != 0) n -= conts + 1
        }
        val decoded = try {
            val decoder = Charsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            decoder.decode(ByteBuffer.wrap(head, 0, n)).toString()
        } catch (_: CharacterCodingException) {
            // Falls back on the whole head, not the trimmed `n` bytes; every byte maps to one
            // char, so this cannot fail.
            String(head, Charsets.ISO_8859_1)
        }
        // Too many control characters in the first 4096 chars ⇒ binary.
        val sample = decoded.take(4096)
        // Tab, LF, CR, form feed and ESC don't count, so ANSI-coloured logs still read as text.
        val control = sample.count { it < ' ' && it != '\t' && it != '\n' && it != '\r' && it != '\u000C' && it != '\u001B' }
        // Strictly over 10%: 410 of 4096 is binary, 409 passes. Empty text skips the test.
        if (sample.isNotEmpty() && control.toDouble() / sample.length > 0.10) return null
        val text = if (wholeFile) {
            decoded
        } else {
            // A head read isn't a whole file: trim to the last full line so a cut mid-line/char doesn't
            // render as noise; a single line longer than the head passes through whole.
            val lastNewline = decoded.lastIndexOf('\n')
            // A newline at index 0 or none at all keeps everything, so a single long line isn't
            // emptied.
            if (lastNewline > 0) decoded.substring(0, lastNewline + 1) else decoded
        }
        // CRLF is folded after trimming, so the kept last line still ends in "\n".
        return Result.Text(text.replace("\r\n", "\n"), truncated = !wholeFile)
    }

    /**
     * Pull the first [max] bytes of [path] into memory (download → capped sink, stopping once full).
     * A transfer that fails short of [max] throws [KeelException].
     */
    private suspend fun head(files: RemoteFiles, path: String, max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val sink = object : TransferSink {
            override fun open(): OutputStream = object : OutputStream() {
                override fun write(b: Int) {
                    // The single-byte path throws only on a write past the cap.
                    if (out.size() >= max) throw Enough()
                    out.write(b)
                }
                override fun write(b: ByteArray, off: Int, len: Int) {
                    val room = max - out.size()
                    // The bulk path keeps only what fits, then throws if the chunk reached or
                    // passed the cap. With max 10, a size of 8 and len 5, it writes 2 and throws.
                    // With len 2 it writes 2 and also throws.
                    out.write(b, off, minOf(len, maxOf(room, 0)))
                    if (len >= room) throw Enough()
                }
            }
        }
        val progress = files.download(path, sink).await()
        // Stopping at the cap isn't an error: keep what we got. A failure short of the cap is.
        if (progress.state != TransferState.DONE && out.size() < max) {
            throw KeelException("READ_FAILED", progress.message ?: "Couldn't read the file.")
        }
        return out.toByteArray()
    }

    /**
     * The image bytes of a file when it's an image within the cap, else null. Like the image arm of
     * [of], but from the given name and size alone, without a stat.
     */
    suspend fun picture(files: RemoteFiles, path: String, name: String, size: Long): ByteArray? {
        if (!mayBeImage(name, size)) return null
        // One byte past the cap, so a body longer than its listed size shows up as oversize and is
        // refused.
        val bytes = head(files, path, (IMAGE_BYTES + 1).toInt())
        return bytes.takeIf { it.size <= IMAGE_BYTES && isImage(it) }
    }

    /** Whether, and how, [entry] can be previewed. */
    suspend fun of(files: RemoteFiles, entry: FileEntry): Result {
        // A directory is previewed as its contents — bounded by one remote listing, not a download.
        if (entry.isDirectory) {
            // Folders sort first, then names ignoring case.
            val kids = files.list(entry.path).sortedWith(
                compareBy<FileEntry> { !it.isDirectory }.thenBy { it.name.lowercase() },
            )
            val folders = kids.count { it.isDirectory }
            // At most 200 names; folders get a trailing "/", and the rest are counted in `more`.
            val shown = kids.take(200).map { if (it.isDirectory) "${it.name}/" else it.name }
            return Result.Folder(
                folders = folders,
                files = kids.size - folders,
                names = shown,
                more = kids.size - shown.size,
            )
        }
        // The listing's type isn't trusted: a symlinked directory presents as SYMLINK, so resolve it.
        val stat = when (entry.type) {
            // A link that can't be stat'ed is shown as special.
            FileType.SYMLINK -> files.stat(entry.path) ?: return Result.None(Why.SPECIAL)
            else -> entry
        }
        // Also catches a symlink that resolves to a directory or other non-file.
        if (stat.type != FileType.FILE) return Result.None(Why.SPECIAL)
        if (stat.size == 0L) return Result.None(Why.EMPTY)

        // Likely images are read with the image cap and sniffed before falling back to text.
        if (mayBeImage(entry.name, stat.size)) {
            val img = head(files, entry.path, (IMAGE_BYTES + 1).toInt())
            if (img.size <= IMAGE_BYTES && isImage(img)) return Result.Image(img)
            // The fallback passes at most `TEXT_BYTES`, and counts as whole only if that covers
            // `stat.size`. A 300 KiB ".png" that is really text is cut to 262144 bytes and marked
            // truncated.
            return text(img.copyOf(minOf(img.size, TEXT_BYTES)), wholeFile = img.size <= TEXT_BYTES && img.size >= stat.size)
                ?: Result.None(Why.BINARY)
        }

        val bytes = head(files, entry.path, TEXT_BYTES)
        // Whole only when the read reached the stat size; a 100-byte file read fully passes
        // `wholeFile` = true.
        return text(bytes, wholeFile = bytes.size >= stat.size) ?: Result.None(Why.BINARY)
    }
}
