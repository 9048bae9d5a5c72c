/*
 * Loads a remote file into memory as editable text and saves edited text back to it. read stats
 * and downloads the file, then hands the bytes to decode, which returns a Text recording the
 * charset, line endings and BOM it found. encode takes that same Text to turn the edited string
 * back into bytes, and write uploads those bytes under a staging name and renames them over the
 * target. Keep the Text from read and pass it to encode so the saved file keeps the original's
 * format.
 */
package dev.keel.core.sftp

import dev.keel.core.KeelException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * Plain-text I/O for the Files editor.
 *
 * Reads sniff for binary-ness and decode UTF-8 (tolerating a BOM) or Latin-1 by picking the decoder
 * that actually succeeds — Latin-1 decodes any bytes, so the fallback always works. Line-ending
 * style (CRLF vs LF) and a leading BOM are detected and preserved so a save doesn't silently rewrite
 * the file's formatting or character set.
 *
 * Saves upload to a hidden staging file next to the target, then swap it in. Only a successful
 * upload touches the original.
 */
object TextFiles {
    /** Largest file the editor will open and save: one megabyte. */
    const val MAX_BYTES = 1_048_576L

    /** Stat, size-check, download into memory, decode. The size check happens before downloading. */
    suspend fun read(files: RemoteFiles, path: String): Text {
        // A null stat means the path no longer exists, so this is reported as NOT_FOUND rather
        // than as a read failure.
        val stat = files.stat(path)
            ?: throw KeelException("NOT_FOUND", "${Archives.base(path)} isn't there any more.")
        if (stat.isDirectory) throw KeelException("NOT_TEXT", "${Archives.base(path)} is a folder.")
        if (stat.size > MAX_BYTES) throw KeelException("TOO_BIG",
            "${Archives.base(path)} is too big to edit here (over 1 MB). Use Open with… to edit it in another app.")
        val sink = ByteArrayOutputStream()
        // Every call to open returns the same buffer, so all downloaded bytes collect in sink.
        val download = files.download(path, object : TransferSink { override fun open(): OutputStream = sink })
        val result = download.await()
        // Any state other than DONE counts as failure, and the transfer's own message is used when
        // it has one.
        if (result.state != TransferState.DONE) throw KeelException(
            "READ_FAILED", result.message ?: "Couldn't read ${Archives.base(path)}.")
        val bytes = sink.toByteArray()
        return decode(bytes, Archives.base(path))
    }

    /** Formatting and encoding facts a save must replay: LF/CRLF, leading BOM, charset. */
    data class Text(
        val text: String,
        val encoding: Encoding,
        val crlf: Boolean,
        val bom: Boolean,
    )

    enum class Encoding { UTF8, LATIN1 }

    /** Sniff + decode. Throws [KeelException] for a binary file or one over [MAX_BYTES]. */
    fun decode(bytes: ByteArray, name: String): Text {
        // decode is public, so it repeats the size limit for callers that skip read's stat check.
        if (bytes.size > MAX_BYTES) throw KeelException(
            "TOO_BIG", "$name is too big to edit here (over 1 MB). Use Open with… to edit it in another app.")
        // A zero byte within the first 8192 bytes marks the file as binary, and later bytes are
        // not inspected.
        if (bytes.take(8192).any { it.toInt() == 0 }) throw KeelException(
            "NOT_TEXT", "$name isn't a text file. Use Open with… to open it in another app.")
        // Detect and strip a UTF-8 BOM, remembering it so a save writes it back.
        val bom = bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()
        val body = if (bom) bytes.copyOfRange(3, bytes.size) else bytes
        // REPORT makes any invalid UTF-8 sequence throw instead of becoming a replacement
        // character, which is what lets the Latin-1 fallback be chosen.
        val utf8 = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(body))
                .toString()
        } catch (e: CharacterCodingException) {
            null
        }
        // Latin-1 decodes any byte to a char, so reaching the fallback always succeeds.
        val text = utf8 ?: String(body, Charsets.ISO_8859_1)
        // CRLF only if it appears and no bare LF does; mixed endings count as LF.
        val crlf = text.contains("\r\n") && !text.contains(Regex("(?<!\r)\n"))
        // Only a pure-CRLF file is normalised. For example, "a\r\nb\n" is mixed, so crlf is false
        // and the editor keeps the "\r" before the first newline.
        val normalised = if (crlf) text.replace("\r\n", "\n") else text
        // The encoding is UTF8 exactly when strict UTF-8 decoding succeeded, even for plain ASCII.
        val encoding = if (utf8 != null) Encoding.UTF8 else Encoding.LATIN1
        return Text(normalised, encoding, crlf = crlf, bom = bom)
    }

    /**
     * Re-encode the editor's buffer with the file's own formatting restored: LF back to CRLF where the
     * file used it, and the original BOM. Throws [KeelException] for a character the file's Latin-1
     * encoding can't represent, so a save never silently substitutes characters.
     */
    fun encode(text: String, like: Text): ByteArray {
        // This undoes decode's normalisation, turning every "\n" back into "\r\n".
        val withEndings = if (like.crlf) text.replace("\n", "\r\n") else text
        if (like.encoding == Encoding.LATIN1) {
            // Latin-1 covers only code points 0 to 0xFF, so for example "€" (U+20AC) is rejected
            // here.
            withEndings.firstOrNull { it.code > 0xFF }?.let {
                throw KeelException("ENCODING",
                    "“$it” can't be saved in this file, which is in Latin-1 (it has no such character).")
            }
            val latin = withEndings.toByteArray(Charsets.ISO_8859_1)
            return if (like.bom) byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + latin else latin
        }
        // A BOM that decode found is written back; decode only ever detects a UTF-8 BOM.
        val body = withEndings.toByteArray(Charsets.UTF_8)
        return if (like.bom) byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + body else body
    }

    /**
     * Overwrite via a hidden staging upload: the original is moved aside, the verified upload is renamed
     * into place, and the original is restored if that rename fails. A failed upload leaves the original
     * untouched. The file's mode is preserved when known.
     */
    suspend fun write(files: RemoteFiles, path: String, bytes: ByteArray) {
        val dir = Archives.parent(path)
        val name = Archives.base(path)
        // The stat is taken before uploading. A null result means the target is new, so there is
        // nothing to move aside or copy a mode from.
        val stat = files.stat(path)
        // Both staging names share this hex suffix, so one save's temporary and backup files can
        // be matched.
        val unique = System.nanoTime().toString(16)
        val tmpName = ".$name.keel-$unique.tmp~"
        val uploaded = files.upload(
            WriteSource(tmpName, bytes), dir, tmpName, ConflictPolicy.Fail,
        ).await()
        val uploadedPath = Archives.join(dir, tmpName)
        if (uploaded.state != TransferState.DONE) {
            // The partial staging file is removed, and any failure to remove it is ignored so the
            // save error is what gets reported.
            runCatching { files.delete(uploadedPath) }
            throw KeelException("SAVE_FAILED",
                "$name wasn't saved: ${uploaded.message ?: "the upload didn't finish"}. The file on the server is as it was.")
        }
        if (stat != null && stat.modeKnown)
            // The mask keeps the low twelve mode bits and drops file-type bits. A chmod failure
            // does not stop the save.
            runCatching { files.chmod(uploadedPath, stat.mode and 0b111_111_111_111) }
        if (stat != null) {
            val oldName = ".$name.keel-$unique.old~"
            val oldPath = Archives.join(dir, oldName)
            // From here until the next rename succeeds, the original exists only under oldPath.
            try {
                files.rename(path, oldPath)
            } catch (error: Exception) {
                runCatching { files.delete(uploadedPath) }
                throw error
            }
            try {
                files.rename(uploadedPath, path)
            } catch (error: Exception) {
                runCatching { files.rename(oldPath, path) }
                runCatching { files.delete(uploadedPath) }
                throw KeelException("SAVE_FAILED",
                    "$name wasn't saved: ${error.message}. The file on the server is as it was.")
            }
            // The backup is deleted only after the new file is in place. If the delete fails, the
            // hidden .old~ file stays behind.
            runCatching { files.delete(oldPath) }
        } else {
            try {
                files.rename(uploadedPath, path)
            } catch (error: Exception) {
                runCatching { files.delete(uploadedPath) }
                throw error
            }
        }
    }

    /** An in-memory upload source for the staged file. */
    private class WriteSource(override val name: String, private val bytes: ByteArray) : TransferSource {
        /**
         * The size comes from the byte array, so it always matches what open streams.
         */
        override val size: Long = bytes.size.toLong()
        override fun open(): InputStream = ByteArrayInputStream(bytes)
    }
}
