/*
 * Turns raw output chunks from a running command into throttled progress fractions. Each call
 * appends the chunk to that stream's buffer, handles every complete line, then reports at most
 * once per tick. All state is shared between the stdout and stderr callers, and the synchronized
 * invoke keeps their updates from interleaving.
 */
package dev.keel.core.sftp

/**
 * Picks transfer progress out of a command's stdout and stderr. A
 * `KEEL-TOTAL-BYTES` or `KEEL-TOTAL-ITEMS` line sets the total and the unit;
 * after that, `dd` byte counts and `KEEL-CP` markers on stderr, or archive
 * entry lines on stdout, advance the count. Shared by upload and download.
 */
internal class ProgressReader(
    private val onProgress: (Float) -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
) : (Boolean, String) -> Unit {
    private var total = 0L
    // Unknown until a total line has been seen; nothing counts before that.
    private var bytes: Boolean? = null
    private var done = 0L
    /**
     * Unfinished tail of each stream: index 0 holds stdout and index 1 holds stderr.
     */
    private val rest = arrayOf(StringBuilder(), StringBuilder())
    /**
     * Starts below zero so that a first fraction of 0 still passes the forward-only check.
     */
    private var told = -1f
    private var last = 0L

    @Synchronized
    override fun invoke(err: Boolean, text: String) {
        val idx = if (err) 1 else 0
        val buf = rest[idx].append(text)
        // Splitting on both characters makes each carriage-return status update from dd count as
        // its own line, and "\r\n" only yields an empty line that matches nothing.
        val lines = buf.split('\r', '\n')
        buf.setLength(0)
        buf.append(lines.last()) // incomplete tail waits for the next chunk

        for (line in lines.dropLast(1)) {
            val decl = TOTAL.find(line)
            when {
                decl != null -> {
                    bytes = decl.groupValues[1] == "BYTES"
                    // A later declaration replaces the total and unit but keeps the count already
                    // reached.
                    total = decl.groupValues[2].toLong()
                }
                // Progress: bytes into payload files, or entries completed.
                bytes == true && err && DD.find(line) != null ->
                    done = maxOf(done, DD.find(line)!!.groupValues[1].toLong())
                // Each marker adds CHUNK, or 1,024,000 bytes. dd lines instead report a running
                // total, so that case keeps the larger value rather than adding.
                bytes == true && err && "KEEL-CP" in line -> done += CHUNK
                // Archive verbose output: each entry line is one tick.
                bytes == false && !err && ENTRY.containsMatchIn(line) -> done++
            }
        }
        // Stays silent until a positive total is known, which also prevents dividing by zero.
        if (total <= 0) return
        // Capped so completion is never reported from output alone; for example, 600 done of 500
        // gives 0.99.
        val pct = minOf(done.toFloat() / total, 0.99f)
        val now = clock()
        // Only report forward movement, and no more often than TICK_MS.
        if (pct > told && now - last >= TICK_MS) {
            told = pct
            last = now
            onProgress(pct)
        }
    }

    private companion object {
        val TOTAL = Regex("""^KEEL-TOTAL-(BYTES|ITEMS) (\d+)""")
        val DD = Regex("""^(\d+) bytes""")
        val ENTRY = Regex("""^\s*(inflating|creating|extracting|linking|adding|updating):""")
        const val CHUNK = 1024L * 1000
        /** Floor between progress notifications. */
        const val TICK_MS = 250L
    }
}
