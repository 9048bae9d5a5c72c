package dev.keel.android.sessions

import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Mirrors each session's raw byte stream to a `<id>.log` file (with `<id>.json`
 * metadata) in [dir], capped at [LIMIT]. The stream is written verbatim and passed
 * through [stripAnsi] when the log is read back.
 */
class SessionLogStore(private val dir: File) {
    private val json = Json { ignoreUnknownKeys = true }
    private val _logs = MutableStateFlow<List<SessionLogMeta>>(emptyList())
    val logs = _logs.asStateFlow()

    init {
        dir.mkdirs()
        refresh()
    }

    fun refresh() {
        _logs.value = (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull {
                runCatching {
                    json.decodeFromString(SessionLogMeta.serializer(), it.readText())
                }.getOrNull()
            }
            .sortedByDescending { it.startedAt }
    }

    fun file(id: String): File = File(dir, "$id.log")

    /** Start a writer for a new session log. Close it with [Writer.flush] when done. */
    fun begin(hostLabel: String, hostId: String?): Writer {
        val now = System.currentTimeMillis()
        val id = "$now-${hostLabel.replace(Regex("[^A-Za-z0-9._-]"), "_").take(40)}"
        return Writer(SessionLogMeta(id = id, hostLabel = hostLabel, hostId = hostId, startedAt = now))
    }

    /** The log passed through [stripAnsi], capped to [maxBytes]. */
    suspend fun readText(id: String, maxBytes: Int = 2 * 1024 * 1024): String =
        withContext(Dispatchers.IO) {
            val f = file(id)
            if (!f.exists()) return@withContext ""
            stripAnsi(f.inputStream().use { it.readNBytesCompat(maxBytes) }.toString(Charsets.UTF_8))
        }

    fun delete(id: String) {
        file(id).delete()
        File(dir, "$id.json").delete()
        refresh()
    }

    inner class Writer(private var meta: SessionLogMeta) {
        private val out = java.io.BufferedOutputStream(file(meta.id).outputStream(), 16 * 1024)
        private var written = 0L
        private var lastMetaWrite = 0L

        init { saveMeta() }

        @Synchronized fun write(bytes: ByteArray) {
            if (written >= LIMIT) return
            val n = minOf(bytes.size.toLong(), LIMIT - written).toInt()
            runCatching { out.write(bytes, 0, n) }
            written += n
            val now = System.currentTimeMillis()
            if (now - lastMetaWrite > 5000) {
                lastMetaWrite = now
                runCatching { out.flush() }
                saveMeta()
            }
        }

        @Synchronized fun flush() {
            runCatching { out.flush(); out.close() }
            meta = meta.copy(endedAt = System.currentTimeMillis(), bytes = written)
            saveMeta()
        }

        private fun saveMeta() {
            meta = meta.copy(bytes = written)
            runCatching {
                File(dir, "${meta.id}.json")
                    .writeText(json.encodeToString(SessionLogMeta.serializer(), meta))
            }
            refresh()
        }
    }

    companion object {
        const val LIMIT = 5L * 1024 * 1024
        // CSI sequences (colours, cursor moves, erase), OSC strings (titles) ended by BEL or ST, and
        // the other short escapes (charset selection, keypad modes, save/restore cursor, RIS).
        private val ANSI = Regex("\u001B(?:\\[[0-?]*[ -/]*[@-~]|\\][^\u0007\u001B]*(?:\u0007|\u001B\\\\)|[ -/]*[0-~])")
        fun stripAnsi(s: String): String =
            s.replace(ANSI, "")
                .replace("\r\n", "\n")
                .split('\n')
                .joinToString("\n") { line ->
                    // keep only the final state of any carriage-return progress frame
                    if ('\r' in line) line.substringAfterLast('\r') else line
                }
                // Other control characters (BEL, backspace, NUL …) carry no text; tabs and newlines stay.
                .replace(Regex("[\u0000-\u0008\u000B-\u001F\u007F]"), "")

        /** Reads at most [max] bytes, stopping early at the end of the stream. */
        private fun InputStream.readNBytesCompat(max: Int): ByteArray {
            val baos = java.io.ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var total = 0
            while (total < max) {
                val n = read(buf, 0, minOf(buf.size, max - total))
                if (n < 0) break
                baos.write(buf, 0, n)
                total += n
            }
            return baos.toByteArray()
        }
    }
}
