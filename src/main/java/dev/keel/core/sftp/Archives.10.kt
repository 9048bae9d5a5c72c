/*
 * Builds zip and tar archives from local files, extracts local zip, gzip and tar files, and
 * estimates work in bytes over local or remote trees. Packing takes a list of LocalItem entries
 * and writes them in that order. zipLocal owns and closes its output file, while tarLocal only
 * writes to the stream it is given and never closes it. Extraction picks its path from the Kind
 * value's kind and flag.
 */
package dev.keel.core.sftp

import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Archives {

    /**
     * Estimated work in bytes: each file's length plus 64 KiB per entry, directories
     * included.
     */
    internal fun workIn(f: File): Long = if (f.isDirectory) {
        // A directory counts its own 64 KiB plus its children, and a null listing counts as no
        // children. Two files of 100 and 200 bytes in one directory give 65536 + 65636 + 65736 =
        // 196908.
        65536L + (f.listFiles().orEmpty().sumOf { workIn(it) })
    } else {
        f.length() + 65536L
    }

    internal suspend fun workIn(files: RemoteFiles, e: FileEntry, remote: String): Long {
        // Anything that is not a directory counts its size plus 64 KiB. A directory lists its
        // children and recurses on their joined paths, so this suspends once per directory.
        if (e.type != FileType.DIR) return e.size + 65536L
        var sum = 65536L
        for (c in files.list(remote)) sum += workIn(files, c, join(remote, c.name))
        return sum
    }

    /** A fresh local working directory, cleaned up however the block leaves. */
    private suspend fun <T> withTemp(root: File, block: suspend (File) -> T): T {
        val tmp = File(root, "keel-archive-${hex(6)}")
        withContext(Dispatchers.IO) { tmp.mkdirs() }
        return try {
            block(tmp)
        } finally {
            // Deletion removes the directory and everything the block wrote into it, and runs on
            // the IO dispatcher because it blocks.
            withContext(Dispatchers.IO) { tmp.deleteRecursively() }
        }
    }

    // ─── Extraction targets (local) ──────────────────────────────────────

    /**
     * An archive member's relative path made local-safe: forward slashes, with empty
     * and `.` segments dropped.
     *
     * Returns EMPTY for absolute paths, Windows drive prefixes, paths with a `..`
     * segment, and paths containing a NUL character.
     */
    fun safeEntry(name: String): String {
        // Backslashes are turned into slashes first, so Windows separators go through the same
        // checks. For example, a\./b becomes a/./b and then a/b.
        val fwd = name.replace('\\', '/')
        if (fwd.startsWith("/") || Regex("^[A-Za-z]:").containsMatchIn(fwd)) return ""
        val parts = fwd.split('/').filter { it.isNotEmpty() && it != "." }
        // The check runs on every segment, so a parent reference anywhere rejects the whole name
        // rather than being resolved. A name made only of dots and slashes also ends up empty.
        if (parts.any { it == ".." }) return ""
        if (parts.any { it.contains('\u0000') }) return ""
        return parts.joinToString("/")
    }

    // ─── Creation (local) ────────────────────────────────────────────────

    /** One entry to pack; [mode] the POSIX bits. */
    internal class LocalItem(
        val rel: String,
        val file: File,
        val dir: Boolean,
        val mode: Int,
        val mtime: Long,
    )

    /** Packs [items] into a zip at [out]; directories get a trailing slash. */
    @Throws(IOException::class)
    internal fun zipLocal(items: List<LocalItem>, out: File) {
        ZipOutputStream(BufferedOutputStream(out.outputStream(), 65536)).use { zos ->
            for (item in items) {
                val entry = ZipEntry(if (item.dir) "${item.rel}/" else item.rel)
                // A non-positive mtime leaves the time unset, so ZipOutputStream stamps the entry
                // with the current time.
                if (item.mtime > 0) entry.time = item.mtime
                zos.putNextEntry(entry)
                if (!item.dir) item.file.inputStream().use { it.copyTo(zos, 65536) }
                zos.closeEntry()
            }
        }
    }

    /** Writes [items] to [out] as a ustar stream. */
    @Throws(IOException::class)
    internal fun tarLocal(items: List<LocalItem>, out: OutputStream) {
        for (item in items) {
            val name = if (item.dir) "${item.rel}/" else item.rel
            val size = if (item.dir) 0L else item.file.length()
            val nb = name.toByteArray(Charsets.UTF_8)
            if (nb.size > 100) { // the ustar 100-byte ceiling → a long-name entry first
                // The long name is the data of a type L entry: its UTF-8 bytes plus a NUL, padded
                // to 512. A 150-byte name gives 151 data bytes and 361 padding bytes. The real
                // header that follows keeps only the first 100 bytes.
                out.write(tarHeader("././@LongLink", 'L', 0, nb.size.toLong() + 1, 0))
                out.write(nb)
                out.write(0)
                pad(out, nb.size.toLong() + 1)
            }
            out.write(tarHeader(name, if (item.dir) '5' else '0', item.mode, size, item.mtime / 1000))
            if (!item.dir) {
                item.file.inputStream().use { it.copyTo(out, 65536) }
                pad(out, size)
            }
        }
        out.write(ByteArray(1024)) // two zero blocks terminate
    }

    @Throws(IOException::class)
    private fun pad(out: OutputStream, size: Long) {
        // 1000 bytes leave 488 in the last block, so 24 zero bytes follow. An exact multiple of
        // 512 adds nothing.
        val left = (size % 512).toInt()
        if (left != 0) out.write(ByteArray(512 - left))
    }

    /** One 512-byte ustar header. */
    private fun tarHeader(name: String, type: Char, mode: Int, size: Long, mtimeSec: Long): ByteArray {
        val h = ByteArray(512)
        val nb = name.toByteArray(Charsets.UTF_8)
        System.arraycopy(nb, 0, h, 0, minOf(nb.size, 100))
        octal(h, 100, 8, mode.toLong())
        octal(h, 108, 8, 0) // uid
        octal(h, 116, 8, 0) // gid
        // 8589934592 is 8^11, the first size that 11 octal digits cannot hold. Larger sizes switch
        // to binary, flagged by the high bit of the first byte.
        if (size < 8589934592L) {
            octal(h, 124, 12, size)
        } else {
            h[124] = 0x80.toByte() // GNU base-256
            // The size is stored big-endian in bytes 128 to 135.
            for (i in 0 until 8) h[135 - i] = (size ushr (i * 8)).toByte()
        }
        octal(h, 136, 12, maxOf(0, mtimeSec))
        h[156] = type.code.toByte()
        val ustar = "ustar  \u0000".toByteArray(Charsets.US_ASCII)
        ustar.copyInto(h, 257)
        // The checksum is summed with its own field set to spaces, matching how readers verify it.
        for (i in 148 until 156) h[i] = 0x20
        var sum = 0
        for (b in h) sum += b.toInt() and 0xFF
        // Six digits, a NUL and a space fill the field. The largest possible sum, 512 × 255 =
        // 130560, is 377000 in octal, so it fits.
        val cs = sum.toString(8).padStart(6, '0').toByteArray(Charsets.US_ASCII)
        cs.copyInto(h, 148)
        h[154] = 0
        h[155] = 0x20
        return h
    }

    private fun octal(h: ByteArray, off: Int, len: Int, v: Long) {
        // Octal text fields are ASCII and NUL-terminated.
        val s = v.toString(8).padStart(len - 1, '0').toByteArray(Charsets.US_ASCII)
        // The field holds len-1 digits and then a NUL: for len 8, mode 420 becomes 0000644. A
        // longer value keeps only its lowest digits.
        System.arraycopy(s, maxOf(0, s.size - (len - 1)), h, off, len - 1)
        h[off + len - 1] = 0
    }

    // ─── Extraction (local) ──────────────────────────────────────────────

    /** A `.gz` decompresses to one file named after [Kind.base]; zip and tar extract by the member paths. */
    internal fun extractLocal(arc: File, k: Kind, dest: File, modes: Map<String, Int>) {
        when (k.kind) {
            "zip" -> unzipLocal(arc, dest)
            "gz" -> {
                arc.inputStream().use { input ->
                    GZIPInputStream(input.buffered(65536)).use { gz ->
                        File(dest, safeName(k.base)).outputStream().use { out -> gz.copyTo(out, 65536) }
                    }
                }
            }
            else -> {
                arc.inputStream().use { input ->
                    val fin = input.buffered(65536)
                    // With flag z, gzip decompression sits between the buffered file and the tar
                    // reader; otherwise the tar is read as is.
                    val raw = if (k.flag == "z") GZIPInputStream(fin, 65536) else fin
                    untarLocal(raw, dest, modes)
                }
            }
        }
    }

}
