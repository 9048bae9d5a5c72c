package dev.keel.core.sftp

import dev.keel.core.KeelException
import java.io.EOFException
import java.io.File
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import java.util.zip.ZipInputStream

/**
 * Archives — local archive work (zip through the JDK, tar read by hand), plus small path helpers.
 *
 * Every extracted path is confined to its destination (inside()); an entry that escapes it is
 * counted as skipped. In a tar, only regular files and directories are created — other entry
 * types are skipped.
 */
object Archives {

    enum class ExtractMode { HERE, FOLDER }

    enum class Format(val ext: String) { ZIP("zip"), TAR_GZ("") }

    /** A local file or folder, with its relative path [rel], unix [mode] and [mtime]. */
    class LocalItem(val rel: String, val file: File, val dir: Boolean, val mode: Int, val mtime: Long)

    // ─────────────────────────────────────────────────── zip: the JDK, our code around it

    private fun safeName(n: String): String = n.replace('/', '_').ifEmpty { "file" }

    /** Extracts [arc] into [dest]; returns the count of skipped entries. */
    internal fun unzipLocal(arc: File, dest: File): Int {
        var skipped = 0
        ZipInputStream(arc.inputStream().buffered(64 * 1024)).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                val name = safeEntry(e.name)
                val rel = if (name.isEmpty()) null else inside(dest, name)
                if (rel == null) { skipped++; continue }
                if (e.isDirectory) rel.mkdirs()
                else {
                    rel.parentFile?.mkdirs()
                    rel.outputStream().use { zin.copyTo(it, 64 * 1024) }
                    if (e.time > 0) rel.setLastModified(e.time)
                }
            }
        }
        return skipped
    }

    /** [rel] under [dest] — or null if it escapes [dest] (never followed). */
    private fun inside(dest: File, rel: String): File? {
        val out = File(dest, rel)
        val canon = out.canonicalPath
        return if (canon.startsWith(dest.canonicalPath + File.separator)) out
        else null
    }

    /**
     * Extracts a tar stream into [dest], walking its headers by hand. A GNU 'L' header or a
     * PAX 'x' "path" record gives the next entry its real name; a 'g' global header's data is
     * read and dropped. Returns the skipped count; [modes] gets each created entry's
     * permissions by its relative path.
     */
    internal fun untarLocal(input: InputStream, dest: File, modes: MutableMap<String, Int>): Int {
        var skipped = 0
        val h = ByteArray(512)
        var longName: String? = null
        var paxPath: String? = null
        while (readBlock(input, h)) {
            if (h.all { it == 0.toByte() }) break                // the end-of-archive blocks
            val type = h[156].toInt().toChar()
            val size = tarSize(h)
            when (type) {
                // GNU 'L' carries the next entry's real name; PAX 'x' its "path=" record.
                'L' -> longName = String(readData(input, size), Charsets.UTF_8).trimEnd('\u0000')
                'x' -> readData(input, size)
                    .let { paxValue(it, "path") }?.let { paxPath = it }
                'g' -> readData(input, size)          // a global header: read and dropped
                else -> {
                    val name = safeEntry(longName ?: paxPath ?: headerName(h))
                    // a pending name applies to this entry only
                    longName = null
                    paxPath = null
                    val rel = if (name.isEmpty()) null else inside(dest, name)
                    val mode = parseOctal(h, 100, 8).toInt() and 0xFFF
                    val mtime = parseOctal(h, 136, 12) * 1000
                    if (rel == null) { skipped++; skip(input, size) }
                    else when (type) {
                        '5' -> { rel.mkdirs(); modes[name] = mode }
                        '0', '\u0000', '7' -> {
                            rel.parentFile?.mkdirs()
                            rel.outputStream().use { copyN(input, it, size) }
                            pad(input, size)
                            if (mtime > 0) rel.setLastModified(mtime)
                            modes[name] = mode
                        }
                        else -> { skipped++; skip(input, size) }     // links, devices: not created
                    }
                }
            }
        }
        return skipped
    }

    /** POSIX ustar name: prefix (offset 345, 155) and name (0..100) — or the plain old name. */
    private fun headerName(h: ByteArray): String {
        val name = h.cstr(0, 100)
        val ustar = String(h, 257, 5, Charsets.US_ASCII) == "ustar" && h[262] == 0.toByte()
        val prefix = if (ustar) h.cstr(345, 155) else ""
        return if (prefix.isEmpty()) name else "$prefix/$name"
    }

    private fun ByteArray.cstr(off: Int, len: Int): String {
        var e = off
        while (e < off + len && this[e] != 0.toByte()) e++
        return String(this, off, e - off, Charsets.UTF_8)
    }

    /** Octal numeric field, padded with NULs or spaces; stops at the first other character. */
    private fun parseOctal(h: ByteArray, off: Int, len: Int): Long {
        var v = 0L
        for (i in off until off + len) {
            val c = h[i].toInt()
            when {
                c == 0 || c == ' '.code -> if (v != 0L) break    // padding before or after the digits
                c in '0'.code..'7'.code -> v = (v shl 3) + (c - '0'.code)
                else -> return v
            }
        }
        return v
    }

    private fun tarSize(h: ByteArray): Long {
        if (h[124].toInt() and 0x80 != 0) {       // GNU base-256: the last 8 bytes, big-endian
            var v = 0L
            for (i in 128 until 136) v = (v shl 8) or (h[i].toLong() and 0xFF)
            return v
        }
        return parseOctal(h, 124, 12)
    }

    /** PAX records "LEN key=value" — the value whose [key] we looked for, or null. */
    private fun paxValue(data: ByteArray, key: String): String? {
        var i = 0
        while (i < data.size) {
            var sp = i
            while (sp < data.size && data[sp] != ' '.code.toByte()) sp++
            if (sp >= data.size) return null
            val len = String(data, i, sp - i, Charsets.US_ASCII).toIntOrNull() ?: return null
            if (len <= 0 || i + len > data.size) return null
            val body = String(data, sp + 1, i + len - sp - 1, Charsets.UTF_8).trimEnd(*charArrayOf())
            val eq = body.indexOf('=')
            if (eq > 0 && body.substring(0, eq) == key) return body.substring(eq + 1)
            i += len
        }
        return null
    }

    /** Fill [b] from the stream: false on a clean end (nothing read), EOFException mid-block. */
    private fun readBlock(input: InputStream, b: ByteArray): Boolean {
        var got = 0
        while (got < b.size) {
            val n = input.read(b, got, b.size - got)
            if (n < 0) {
                if (got == 0) return false
                throw EOFException("The archive ends too soon.")
            }
            got += n
        }
        return true
    }

    /** An entry's data: the bytes it announces, and the 512-block padding that follows them. */
    private fun readData(input: InputStream, size: Long): ByteArray {
        if (size > (1 shl 20)) throw fail("The archive has a header too big to be real.")
        val data = ByteArray(size.toInt())
        if (size > 0 && !readBlock(input, data)) throw EOFException("The archive ends too soon.")
        pad(input, size)
        return data
    }

    private fun copyN(input: InputStream, out: OutputStream, size: Long) {
        val buf = ByteArray(64 * 1024)
        var left = size
        while (left > 0) {
            val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n < 0) throw EOFException("The archive ends too soon.")
            out.write(buf, 0, n)
            left -= n
        }
    }

    private object Nowhere : OutputStream() {
        override fun write(b: Int) {}
        override fun write(b: ByteArray, off: Int, len: Int) {}
    }

    private fun skip(input: InputStream, size: Long) { copyN(input, Nowhere, size); pad(input, size) }

    private fun pad(input: InputStream, size: Long) {
        val rem = (size % 512L).toInt()
        if (rem != 0) copyN(input, Nowhere, (512 - rem).toLong())
    }

    /** [name] under the remote [dir]. */
    internal fun join(dir: String, name: String): String =
        (if (dir.endsWith("/")) dir else "$dir/") + name

    /** The remote parent folder of [path]; "/" at the top. */
    internal fun parent(path: String): String {
        val trimmed = path.trimEnd(*charArrayOf())
        val i = trimmed.lastIndexOf('/')
        if (i <= 0) return "/"
        return trimmed.substring(0, i)
    }

    /** The last segment of a remote [path]. */
    internal fun base(path: String): String = path.trimEnd(*charArrayOf()).substringAfterLast('/')

    /** Counts the bytes read through it into [onBytes]. */
    internal class CountingInput(inner: InputStream, private val onBytes: (Long) -> Unit) : FilterInputStream(inner) {
        override fun read(): Int {
            val read = super.read()
            if (read >= 0) onBytes(1L)
            return read
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val read = super.read(b, off, len)
            if (read > 0) onBytes(read.toLong())
            return read
        }
    }

    /** Counts the bytes written through it into [onBytes]. */
    internal class CountingOutput(inner: OutputStream, private val onBytes: (Long) -> Unit) : FilterOutputStream(inner) {
        override fun write(b: Int) {
            out.write(b)
            onBytes(1L)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len)
            onBytes(len.toLong())
        }
    }

    /**
     * Reports bytes counted against [total] as progress between [from] and [to], at most once
     * every 200 ms of [clock].
     */
    class Staged(
        private val onProgress: ((Float) -> Unit)?,
        private val from: Float,
        private val to: Float,
        private val total: Long,
        private val clock: () -> Long = { System.currentTimeMillis() },
    ) {
        private var done = 0L
        private var last = 0L

        @Synchronized
        fun bytes(n: Long) {
            done += n
            val now = clock()
            if (onProgress != null && total > 0 && now - last >= 200) {
                last = now
                onProgress(from + (to - from) * minOf(1f, done.toFloat() / total))
            }
        }

        fun item() { bytes(64 * 1024L) }        // an item counts as 64 KiB
    }

    data class Kind(val kind: String, val flag: String, val base: String, val ext: String) {
        override fun toString(): String = "Kind(kind=$kind, flag=$flag, base=$base" + "" + "$ext)"
    }

    /** An archive failure, as a [KeelException]. */
    private fun fail(msg: String) = KeelException("ARCHIVE_FAILED", msg)

    private fun hex(n: Int): String = ByteArray(n).also(rng::nextBytes).joinToString("") { "".format(it) }

    private val rng = SecureRandom()
}
