/*
 * Persists the latest uncaught crash as a plain-text report in a local file and exposes it as a
 * flow until it is dismissed. On construction the file is read once into pending. install wraps
 * the default uncaught exception handler so each crash is formatted by format, has its messages
 * filtered by scrub, and is written through a temp file and a rename before control passes on.
 * dismiss deletes the file and clears the flow. format and scrub depend only on their arguments
 * and live in the companion, so they can be called without an instance.
 */
package dev.keel.android.diagnostics

import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.IdentityHashMap
import java.util.Locale
import java.util.TimeZone
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps the most recent crash. [install] swaps [Thread.setDefaultUncaughtExceptionHandler] for one
 * that records the crash to disk and then hands off to the previous handler, or kills the process
 * when there is none.
 *
 * Nothing is sent anywhere: the file stays local.
 */
class CrashReports(
    private val file: File,
    private val appVersion: String,
) {
    /**
     * Seeded from disk once at construction, so a report written just before an earlier process
     * died shows up as pending when the next instance is created; null when there is no non-blank
     * report.
     */
    private val _pending = MutableStateFlow(read())
    val pending: StateFlow<String?> = _pending.asStateFlow()

    @Volatile private var installed = false

    /** Idempotent, so a repeated call cannot stack handlers. */
    @Synchronized
    fun install() {
        if (installed) return
        installed = true

        // Captured before the replacement so the new handler can delegate to it; null when no
        // default handler was set.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                record(thread.name, error)
            } catch (_: Throwable) {
                // Reporting a crash must never be able to cause one.
            }
            // Hand off to the previous handler so the process still terminates.
            previous?.uncaughtException(thread, error) ?: run {
                // With no previous handler, nothing else would end the process, so the handler
                // terminates it itself.
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(10)
            }
        }
    }

    /**
     * Builds the report through format with the OS release and device name, then replaces the
     * file's contents. now defaults to the wall clock but can be passed in. Write failures
     * propagate to the caller; only the handler set up by install swallows them.
     */
    fun record(
        threadName: String,
        error: Throwable,
        now: Long = System.currentTimeMillis(),
    ) {
        val report = format(
            threadName = threadName,
            error = error,
            now = now,
            appVersion = appVersion,
            android = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            device = device(),
        )
        file.parentFile?.mkdirs()
        // Write to a sibling and rename rather than overwriting in place, so a write that died
        // part-way does not leave half a report behind.
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(report)
        // If the rename fails, the target is written directly and the temp file is discarded.
        if (!temp.renameTo(file)) {
            file.writeText(report)
            temp.delete()
        }
    }

    /**
     * Returns null for a missing file, a directory, blank contents or any read failure, so callers
     * treat all of these as no pending crash.
     */
    fun read(): String? = try {
        file.takeIf(File::isFile)?.readText()?.takeIf(String::isNotBlank)
    } catch (_: Exception) {
        null
    }

    /**
     * Deletes the file as well as clearing the flow, so the report does not come back as pending
     * on the next construction.
     */
    fun dismiss() {
        file.delete()
        _pending.value = null
    }

    companion object {
        /**
         * These caps bound a report: at most 80 frames per throwable, 12 throwables in the cause
         * chain and 400 characters per message.
         */
        private const val MAX_FRAMES = 80
        private const val MAX_CHAIN = 12
        private const val MAX_MESSAGE = 400

        const val FILE_NAME = "last-crash.txt"

        /**
         * Joins manufacturer and model, dropping blank values and a repeat when both are equal;
         * for example "abc" and "abc" give "abc", and two blanks give "unknown".
         */
        private fun device(): String {
            val parts = listOf(Build.MANUFACTURER, Build.MODEL)
                .filter { !it.isNullOrBlank() }
                .distinct()
            return parts.joinToString(" ").ifBlank { "unknown" }
        }

        /** Plain text report of [error] and its causes. */
        fun format(
            threadName: String,
            error: Throwable,
            now: Long,
            appVersion: String,
            android: String,
            device: String,
        ): String = buildString {
            append("Keel ")
            append(appVersion)
            append('\n')
            append(android)
            append("\nDevice: ")
            append(device)
            append("\nThread: ")
            append(threadName)
            append("\nTime: ")
            // Times render in UTC with a US locale so the text reads the same on every device; a
            // new formatter is built on each call because SimpleDateFormat is not thread-safe.
            append(
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.format(Date(now)),
            )
            append("\n\n")

            // Guard against a cause chain that loops back on itself.
            val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
            var current: Throwable? = error
            var depth = 0
            // Stops at the end of the chain, after 12 throwables, or when a throwable already
            // printed reappears. The identity set means distinct exceptions that compare equal are
            // still printed.
            while (current != null && depth < MAX_CHAIN && seen.add(current)) {
                if (depth > 0) append("Caused by: ")
                append(current.javaClass.name)
                scrub(current.message)?.let {
                    append(": ")
                    append(it)
                }
                append('\n')
                val frames = current.stackTrace
                frames.take(MAX_FRAMES).forEach { append("    at ").append(it).append('\n') }
                // A throwable with 100 frames prints 80 of them followed by a line reading "… 20
                // more".
                if (frames.size > MAX_FRAMES) {
                    append("    … ").append(frames.size - MAX_FRAMES).append(" more\n")
                }
                current = current.cause
                depth++
            }
        }

        // kotlinx.serialization appends the offending input to its own message, so a crash while
        // reading one field can carry the whole document, secrets included.
        private val PEM = Regex("(?s)-----BEGIN [A-Z0-9 ]+-----.*?(-----END [A-Z0-9 ]+-----|$)")
        private val JSON_INPUT = Regex("(?s)\\s*JSON input:.*$")
        /**
         * Treats any run of 40 or more base64 or base64url characters as encoded data.
         */
        private val BASE64_RUN = Regex("[A-Za-z0-9+/_=-]{40,}")
        /**
         * Keeps the key word and separator and replaces only the next non-space run, so
         * "password=abc123" becomes "password=[removed]".
         */
        private val SECRET_ASSIGN =
            Regex("(?i)(password|passphrase|secret|token|private[_ ]?key)(\\s*[=:]\\s*)\\S+")

        /**
         * Best effort, not a guarantee: removes serialized input, keys, long encoded runs and
         * secret assignments from a crash message, and caps its length.
         */
        fun scrub(message: String?): String? {
            // A null or blank message yields null, so format then prints the class name alone. The
            // JSON input tail is cut first, so later patterns never rewrite parts of it.
            if (message.isNullOrBlank()) return null
            var text = message
            text = JSON_INPUT.replace(text, " [serialized data removed]")
            text = text.replace(PEM, "[key removed]")
            text = text.replace(BASE64_RUN, "[data removed]")
            text = SECRET_ASSIGN.replace(text) { "${it.groupValues[1]}${it.groupValues[2]}[removed]" }
            // Keep the message on one line.
            text = text.replace('\n', ' ').trim()
            // Over 400 characters, the first 400 are kept and an ellipsis is appended.
            return if (text.length > MAX_MESSAGE) text.take(MAX_MESSAGE) + "…" else text
        }
    }
}
