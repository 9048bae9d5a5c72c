/*
 * Builds a shell command from a bundled script template, runs it over an SSH session for one
 * terminal's session id, and turns its stdout into a RemoteFolderAnswer. The call path is lookup,
 * then command and script, then a blocking exec whose capped output goes to parse. Bad ids, exec
 * errors and timeouts all become an answer with a reason, while cancellation propagates. During a
 * lookup the open session is kept in a reference, so cancelling the call can close it.
 */
package dev.keel.core.ssh

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.withTimeoutOrNull

import net.schmizz.sshj.connection.channel.direct.Session

/**
 * Asks the server which folder a terminal is *actually* sitting in, by running a lookup script
 * for the terminal's session id over the SSH connection.
 */
object RemoteFolder {
    /** Name of the environment variable that carries the terminal's session id. */
    const val SESSION_ENV = "LC_KEEL_SESSION"

    /**
     * script replaces every occurrence of this token in the template with the session id.
     */
    private const val PLACEHOLDER = "KEELSESSIONID"

    /** Most bytes of output kept from one lookup. */
    private const val MAX_OUTPUT = 8192

    /** Allowed session ids; anything else is treated as a bad id, not escaped. */
    private val SESSION_ID = Regex("^[A-Za-z0-9-]+$")

    /** The lookup script, shipped as a resource, with [PLACEHOLDER] where the session id goes. */
    private val TEMPLATE by lazy {
        String(
            checkNotNull(RemoteFolder::class.java.getResource("/remote-folder/script.sh")).readBytes(),
            Charsets.UTF_8,
        )
    }

    /** Texts for the notes the script can report, by key. */
    val NOTES = mapOf(
        "other" to "The program running in the terminal belongs to another user (for example after sudo or su), so Keel can't see its folder. It opened the folder of your own shell instead.",
    )

    /**
     * The script that runs on the server for this session.
     * [sessionId] must match [SESSION_ID]: it is pasted into the quoted command, so a failed check
     * here must never reach the substitution.
     */
    fun script(sessionId: String): String {
        // This check runs before any substitution. An id such as "a;b" therefore throws
        // IllegalArgumentException here, and lookup turns that into a reason answer.
        require(SESSION_ID.matches(sessionId)) { "Unexpected session id" }
        // A literal replace, never a regex: "$" in the replacement would still be special.
        val line = TEMPLATE.replace(PLACEHOLDER, sessionId)
        // The command wraps the script in single quotes.
        check('\'' !in line) { "remote folder script must not contain a single quote" }
        return line
    }

    /** The exact command that runs on the server: the script under sh, whatever the login shell is. */
    fun command(sessionId: String): String = "sh -c '${script(sessionId)}'"

    /** Turns a raw stdout into an answer. */
    fun parse(out: String): RemoteFolderAnswer {
        // Splitting on an optional carriage return accepts CRLF output as well as LF.
        val lines = out.split(Regex("\r?\n"))
        // Only the first folder line counts, and any later ones are ignored.
        val path = lines.firstOrNull { it.startsWith("KEEL-FOLDER:") }
        // A note key that is missing from NOTES gives a null note rather than raw text.
        val note = lines.firstOrNull { it.startsWith("KEEL-NOTE:") }
            ?.removePrefix("KEEL-NOTE:")?.let(NOTES::get)

        if (path != null) {
            // For example, "KEEL-FOLDER:/home/u/proj" yields "/home/u/proj". "/tmp/x (deleted)"
            // gives the deleted reason, and "proj" gives the unusable-folder reason.
            val reported = path.removePrefix("KEEL-FOLDER:")
            // Only an absolute path to a folder that still exists is usable.
            if (!reported.startsWith("/") || reported.endsWith(" (deleted)")) {
                return RemoteFolderAnswer(
                    reason =
                        if (reported.endsWith(" (deleted)")) "the folder the terminal is in was deleted"
                        else "the server gave an unusable folder ($reported)",
                )
            }
            return RemoteFolderAnswer(path = reported, note = note)
        }
        // Without a folder line, an exact "KEEL-FOLDER-NONE" line separates "shell not found" from
        // no answer at all.
        val reason =
            if ("KEEL-FOLDER-NONE" in lines) "the server didn't find this terminal's shell among your processes"
            else "the server ran the lookup but gave no answer (it may not be Linux, or its startup files stop non-interactive commands)"
        return RemoteFolderAnswer(reason = reason)
    }

    /**
     * Runs the lookup. Failures to run it become an answer with a [RemoteFolderAnswer.reason];
     * cancellation is rethrown.
     */
    suspend fun lookup(conn: SshConnection, sessionId: String, timeoutMs: Long = 5000): RemoteFolderAnswer {
        // command throws when the id fails the pattern or the script holds a single quote, and
        // both cases give this same reason.
        val line = runCatching { command(sessionId) }.getOrNull()
            ?: return RemoteFolderAnswer(reason = "the terminal's session id can't be used for the lookup")
        // Holds the open session so a cancelled call can close it.
        val session = AtomicReference<Session>()
        val out = try {
            // On timeout this yields null instead of throwing, and that null is handled after the
            // try.
            withTimeoutOrNull(timeoutMs) {
                // Closing the session unblocks the reading thread when the call is cancelled.
                blockingCall(onCancel = { runCatching { session.get()?.close() } }) {
                    // use closes the session once stdout is read, even when reading throws.
                    conn.client.startSession().use { s ->
                        session.set(s)
                        val cmd = s.exec(line)
                        // Drain stderr on its own thread and discard it.
                        KeelIo.thread("keel-folder-stderr") { drain(cmd.errorStream, null) }
                        // Reads stdout on this thread until end of stream and decodes at most
                        // MAX_OUTPUT bytes.
                        ByteArrayOutputStream().also { drain(cmd.inputStream, it) }
                            .toByteArray().toString(Charsets.UTF_8)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic catch, so the caller's cancellation is never turned into
            // an answer.
            throw e
        } catch (e: Exception) {
            return RemoteFolderAnswer(
                reason = "the server refused to run the lookup (${e.message ?: e.javaClass.simpleName})",
            )
        }
        // null means the timeout hit.
        if (out == null) return RemoteFolderAnswer(reason = "the server didn't answer within ${timeoutMs / 1000} seconds")
        return parse(out)
    }

    /**
     * Reads until end of stream and keeps consuming past the cap while discarding the extra bytes.
     * A null sink discards everything.
     */
    private fun drain(input: InputStream, sink: ByteArrayOutputStream?) {
        val buf = ByteArray(4096)
        while (true) {
            // A failed read, for example after the cancel hook closed the session, ends the loop
            // just like end of stream.
            val n = runCatching { input.read(buf) }.getOrDefault(-1)
            if (n < 0) return
            // For example, with 8000 bytes already kept and a 4096-byte read, only 192 bytes are
            // written.
            if (sink != null && sink.size() < MAX_OUTPUT) sink.write(buf, 0, minOf(n, MAX_OUTPUT - sink.size()))
        }
    }
}
