/*
 * Exposes remote file operations over FTP or FTPS using two connections: browse commands run one
 * at a time on one connection, and copies run one at a time on another, so a long copy never holds
 * up listing. Browse calls go through browse and browseLocked. These reuse or dial the browse
 * connection and repeat a command once if a reused connection turns out to have been dropped.
 * Downloads and uploads are launched by start on the session's scope and wait their turn on
 * transferLock. They stream through withResume, which re-dials once on a lost connection and
 * continues from the bytes already counted. Progress reaches each Transfer's state through a
 * throttled Meter, and close cancels running copies and logs both connections out on a background
 * thread.
 */
package dev.keel.core.ftp

import dev.keel.core.KeelException
import dev.keel.core.model.FtpSecurity
import dev.keel.core.sftp.ConflictInfo
import dev.keel.core.sftp.ConflictPolicy
import dev.keel.core.sftp.FileEntry
import dev.keel.core.sftp.FileType
import dev.keel.core.sftp.RemoteFiles
import dev.keel.core.sftp.Transfer
import dev.keel.core.sftp.TransferDirection
import dev.keel.core.sftp.TransferSink
import dev.keel.core.sftp.TransferSource
import dev.keel.core.sftp.TransferState
import dev.keel.core.ssh.KeelIo
import dev.keel.core.ssh.blockingCall
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.commons.net.ftp.FTPReply

/**
 * An FTP/FTPS [RemoteFiles]. Two locks:
 *  - [browseLock] — one command at a time on the *browse* connection (list / stat / mkdir / …);
 *  - [transferLock] — copies run one at a time on a *separate* connection, so a running copy doesn't block browsing.
 */
class FtpSession internal constructor(
    private val connector: FtpConnector,
    private val login: FtpLogin,
    first: FtpConn,
) : RemoteFiles {

    /** Runs this session's copies. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val browseLock = Mutex()
    private val transferLock = Mutex()

    /**
     * Once close sets this, it is never reset. Every browse command and every request for the
     * transfer connection checks it and then throws CLOSED.
     */
    @Volatile private var closed = false

    /** The browse connection, guarded by [browseLock]; replaced when it is found disconnected or lost. */
    @Volatile private var browseConn: FtpConn? = first

    /** The transfer connection — a second, independent connection, so a copy streams in parallel with browsing. Opened on first use. */
    @Volatile private var transferConn: FtpConn? = null

    val security: FtpSecurity get() = login.security
    /**
     * Any security mode other than NONE counts as encrypted, and description reports the same
     * split.
     */
    override val encrypted: Boolean get() = login.security != FtpSecurity.NONE
    override val description: String
        get() = if (encrypted) "FTP · TLS" else "FTP · not encrypted"

    /** Whether the browse connection's server supports setting modification times (MFMT). */
    val canSetModified: Boolean get() = browseConn?.mfmt == true

    private val where get() = login.where

    private fun closedError() =
        KeelException("CLOSED", "This file session is closed. Open the host again.")

    /** Run [block] on the browse connection, one command at a time. */
    internal suspend fun <T> browse(path: String?, data: Boolean, block: (FtpConn) -> T): T =
        browseLock.withLock { browseLocked(path, data, block, retried = false) }

    /**
     * The caller must already hold browseLock. The recursive call happens while that lock is still
     * held, and retried=true guarantees the command is repeated at most once.
     */
    private suspend fun <T> browseLocked(
        path: String?,
        data: Boolean,
        block: (FtpConn) -> T,
        retried: Boolean,
    ): T {
        if (closed) throw closedError()
        // A stored connection is reused only while the client still reports it connected.
        // Otherwise a new one is dialed and stored before the command runs.
        val reused = browseConn?.takeIf { it.client.isConnected }
        val conn = reused ?: connector.connect(login, false).also { browseConn = it }
        if (conn !== reused && closed) {
            // The session closed while dialing; release the new connection, as close does.
            browseConn = null
            KeelIo.thread("ftp-close") { runCatching { conn.client.logout() }; conn.disconnectQuietly() }
            throw closedError()
        }
        return try {
            // The command runs through blockingCall, which receives a disconnect of this same
            // connection as its first argument.
            blockingCall({ conn.disconnectQuietly() }) { block(conn) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown as it is, so coroutine cancellation is never wrapped into
            // an FTP error.
            throw e
        } catch (e: Throwable) {
            // A retry happens only when all of these hold: the error is not already a
            // KeelException, the connection was reused rather than freshly dialed, this is the
            // first attempt, and FtpErrors classifies the error as a lost connection.
            val dead = e !is KeelException && reused != null && !retried && FtpErrors.isConnectionLost(e)
            if (!dead) {
                // The last reply text is read inside runCatching because the client may be
                // unusable after the failure.
                throw FtpErrors.io(e, where, path, data, login.passive, runCatching { conn.client.replyString }.getOrNull())
            }
            // A reused connection the server dropped while idle: redo the command once on a fresh connection.
            conn.disconnectQuietly()
            browseConn = null
            browseLocked(path, data, block, retried = true)
        }
    }

    /** Throw the server's last reply as an [FtpException]. */
    internal fun fail(conn: FtpConn, path: String): Nothing {
        // Returns Nothing, so callers can write it after an elvis operator or after a failed
        // boolean check.
        throw FtpErrors.reply(conn.client.replyCode, conn.client.replyString, path)
    }

    /**
     * Read a finished transfer's final reply and return it as a [FtpException] if the server refused it (4xx/5xx), or null otherwise. Any failure while reading also yields null.
     *
     * Waits at most [PROBE_TIMEOUT_MS] for the reply, so a server that stays silent doesn't stall the caller until the read timeout.
     */
    internal fun refusal(conn: FtpConn, path: String): FtpException? = runCatching {
        // The timeout is shrunk only for this probe and restored in the finally block, so later
        // commands keep the connection's normal timeout.
        val timeout = conn.client.soTimeout
        conn.client.soTimeout = PROBE_TIMEOUT_MS
        try {
            // completePendingCommand returns false for any reply that is not a positive
            // completion. Only 4xx and 5xx codes become a refusal, so a 226 or a 1xx reply yields
            // null.
            if (!conn.client.completePendingCommand() && conn.client.replyCode >= 400) {
                FtpErrors.reply(conn.client.replyCode, conn.client.replyString, path)
            } else null
        } finally {
            conn.client.soTimeout = timeout
        }
    }.getOrNull()

    /**
     * A working directory that is missing or not absolute is reported as the root "/".
     */
    override suspend fun home(): String = browse(null, data = false) { c ->
        c.client.printWorkingDirectory()?.takeIf { it.startsWith("/") } ?: "/"
    }

    override suspend fun list(path: String): List<FileEntry> = browse(path, data = true) { c -> listOn(c, path) }

    private fun listOn(c: FtpConn, path: String): List<FileEntry> {
        if (c.mlst) {
            // If MLSD succeeds its output is parsed directly. A 500–504 reply drops through to
            // LIST, while any other code, such as 550, fails at once.
            c.raw("MLSD", path)?.let { return FtpListing.parseMlsd(it, path) }
            // MLSD not understood (500–504): fall back to LIST.
            if (c.client.replyCode !in 500..504) fail(c, path)
        }
        // LIST runs in the target directory and is sent without a path, so this call changes the
        // connection's working directory. That change carries over to any later commands on the
        // connection.
        if (!c.client.changeWorkingDirectory(path)) fail(c, path)
        val raw = c.raw("LIST", if (c.unix) "-a" else null) ?: fail(c, path)
        return FtpListing.parseList(raw, path)
    }

    /**
     * A synthetic entry for the root: a directory with zero sizes, built without asking the
     * server.
     */
    private fun rootEntry() = FileEntry("/", "/", FileType.DIR, 0L, 0L, 0)

    /**
     * Paths made only of slashes, or an empty path, are answered with the root entry without
     * taking the browse lock.
     */
    override suspend fun stat(path: String): FileEntry? = if (path.trimEnd('/').isEmpty()) {
        rootEntry()
    } else browse(path, data = true) { c -> statOn(c, path) }

    /** `MLST` — a machine listing of one target, the per-entry counterpart to `MLSD`. */
    private fun mlst(c: FtpConn, path: String): FileEntry? {
        if (!c.mlst) return null
        // When the server lacks MLST or refuses it, this returns null, and the caller reads the
        // refusal code from the client.
        if (!FTPReply.isPositiveCompletion(c.client.sendCommand("MLST", path))) return null
        // The facts are on the reply line that starts with a single space.
        val fact = c.client.replyStrings.drop(1).firstOrNull { it.startsWith(" ") }?.trimStart()?.substringBefore(' ') ?: return null
        // The fact token is rejoined with the base name so the shared MLSx parser can read it. For
        // example, " type=file;size=10; /a/b.txt" becomes "type=file;size=10; b.txt", parsed under
        // "/a", and then given back the full requested path.
        return FtpListing.parseMlsx(fact + " " + FtpListing.baseName(path), FtpListing.parent(path))?.copy(path = path)
    }

    internal fun statOn(c: FtpConn, path: String): FileEntry? {
        // MLST doesn't follow symlinks: a link is settled below by the parent listing and a CWD probe.
        val mlst = mlst(c, path)
        // A non-link MLST answer is final. A link carries no target type, so it still needs the
        // probes below.
        if (mlst != null && mlst.type != FileType.SYMLINK) return mlst
        // An MLST-capable server answering 550 means there is nothing at this path.
        if (c.mlst && mlst == null && c.client.replyCode == 550) return null
        val name = FtpListing.baseName(path)
        // A failed parent listing counts as "not found" rather than an error. It also moves the
        // working directory, so CWD below is the next command.
        val fromListing = runCatching { listOn(c, FtpListing.parent(path)).firstOrNull { it.name == name } }.getOrNull()
        // A successful CWD proves the path leads to a directory. A link keeps its type but gains a
        // directory target, and anything else is forced to DIR. If neither the listing nor MLST
        // found it, a zero-size directory entry is built.
        if (c.client.changeWorkingDirectory(path)) {
            val entry = fromListing ?: mlst ?: FileEntry(name, path, FileType.DIR, 0L, 0L, 0)
            return if (entry.type == FileType.SYMLINK) entry.copy(targetType = FileType.DIR) else entry.copy(type = FileType.DIR)
        }
        // CWD failed, so a listed link is taken to point at a file. If nothing was listed, the
        // MLST answer, possibly null, is the result.
        val listed = fromListing?.let { if (it.type == FileType.SYMLINK) it.copy(targetType = FileType.FILE) else it }
        return listed ?: mlst
    }

    override suspend fun mkdir(path: String) = browse(path, data = false) { c ->
        if (!c.client.makeDirectory(path)) fail(c, path)
    }

    /**
     * The existence check happens first so an existing file is never truncated. The file is then
     * created by storing an empty stream, which needs a data connection.
     */
    override suspend fun createFile(path: String) = browse(path, data = true) { c ->
        if (statOn(c, path) != null) throw FtpException("ALREADY_EXISTS", "$path already exists.")
        if (!c.client.storeFile(path, ByteArrayInputStream(ByteArray(0)))) fail(c, path)
    }

    /**
     * When overwrite is set, an existing target is removed with a non-recursive delete before the
     * rename. A non-empty directory at the target therefore makes the call fail.
     */
    override suspend fun rename(from: String, to: String, overwrite: Boolean) = browse(from, data = true) { c ->
        if (statOn(c, to) != null) {
            if (!overwrite) throw FtpException("ALREADY_EXISTS", "$to already exists.")
            deleteOn(c, to, recursive = false)
        }
        if (!c.client.rename(from, to)) fail(c, from)
    }

    /**
     * Only a recursive delete lists directories, so only that case is marked as using a data
     * connection.
     */
    override suspend fun delete(path: String, recursive: Boolean) = browse(path, data = recursive) { c ->
        deleteOn(c, path, recursive)
    }

    /**
     * The walk is depth-first: children are removed before the directory's own RMD. Only DIR
     * entries are descended into, so links are deleted with DELE and never followed.
     */
    private fun deleteOn(c: FtpConn, path: String, recursive: Boolean) {
        if (recursive) {
            for (child in listOn(c, path)) {
                if (child.type == FileType.DIR) deleteOn(c, child.path, recursive = true)
                else if (!c.client.deleteFile(child.path)) fail(c, child.path)
            }
            if (!c.client.removeDirectory(path)) fail(c, path)
        } else {
            // A non-recursive delete tries DELE first and falls back to RMD for an empty
            // directory. The DELE reply is captured before RMD overwrites the client's reply
            // state.
            if (!c.client.deleteFile(path)) {
                // Report the file deletion's refusal, not the directory fallback's.
                val code = c.client.replyCode
                val reply = c.client.replyString
                if (!c.client.removeDirectory(path)) throw FtpErrors.reply(code, reply, path)
            }
        }
    }

    /** Set [path]'s modification time; false when it couldn't be set. */
    override suspend fun setTimes(path: String, mtimeMs: Long): Boolean = try {
        browse(path, data = false) { c ->
            val fmt = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            c.client.setModificationTime(path, fmt.format(Date(mtimeMs)))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        false
    }

    /** `SITE CHMOD <octal mode> <path>`. */
    override suspend fun chmod(path: String, mode: Int) = browse(path, data = false) { c ->
        val octal = (mode and 0xFFF).toString(8).padStart(3, '0')
        if (!c.client.sendSiteCommand("CHMOD $octal $path")) {
            val code = c.client.replyCode
            // 500–504: the server doesn't know SITE CHMOD at all.
            if (code in 500..504) {
                throw FtpException("UNSUPPORTED", "This server doesn't support changing permissions (it doesn't accept SITE CHMOD).", code)
            }
            fail(c, path)
        }
    }

    /** Set [path]'s modification time; does nothing on a server without MFMT. */
    suspend fun setModified(path: String, epochMs: Long) = browse(path, data = false) { c ->
        if (c.mfmt) {
            val fmt = SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            if (!c.client.setModificationTime(path, fmt.format(Date(epochMs)))) fail(c, path)
        }
    }

    /**
     * Pump [input] to [out], counting via [Meter]; throws when interrupted, returns normally when the source is drained.
     */
    internal fun copyBlocking(input: InputStream, out: OutputStream, meter: Meter) {
        val buf = ByteArray(64 * 1024)
        while (!Thread.currentThread().isInterrupted) {
            val n = input.read(buf)
            if (n < 0) {
                out.flush()
                return
            }
            out.write(buf, 0, n)
            meter.add(n)
        }
        throw InterruptedIOException("canceled")
    }

    /** The connection transfers stream on, reused while it stays connected. */
    private suspend fun transferConnection(): FtpConn {
        if (closed) throw closedError()
        transferConn?.takeIf { it.client.isConnected }?.let { return it }
        return connector.connect(login, false).also { transferConn = it }
    }

    /** Drop the transfer connection after a failure, so the next transfer dials a clean one. */
    private fun dropTransferConnection() {
        val conn = transferConn ?: return
        transferConn = null
        // Closing is blocking socket work; keep it off the caller's thread.
        KeelIo.thread("ftp-close") { conn.disconnectQuietly() }
    }

    // ── downloads ────────────────────────────────────────────────────────

    private fun start(t: Transfer, path: String, body: suspend () -> Unit): Transfer {
        t.job = scope.launch {
            try {
                // queue behind any copy already on this session.
                transferLock.withLock {
                    t.state.update { it.copy(state = TransferState.RUNNING) }
                    try {
                        body()
                    } catch (e: Throwable) {
                        dropTransferConnection()
                        throw e
                    }
                }
                t.state.update { it.copy(state = TransferState.DONE) }
            } catch (c: CancellationException) {
                t.state.update { it.copy(state = TransferState.CANCELLED, message = "Transfer canceled.") }
            } catch (e: Throwable) {
                val message = (e as? KeelException)?.message
                    ?: FtpErrors.io(e, where, path, true, login.passive, null).message
                t.state.update { it.copy(state = TransferState.ERROR, message = message) }
            }
        }
        return t
    }

    /** A file's current size on the server, or -1 when neither SIZE nor MLST tells it. */
    internal fun sizeOn(c: FtpConn, path: String): Long =
        runCatching { c.client.getSize(path)?.trim()?.toLongOrNull() }.getOrNull() ?: mlst(c, path)?.size ?: -1L

    // ── resume + heal ────────────────────────────────────────────────────

    /** Run [block] on the transfer connection; when the connection was lost, re-dial once and run it again with `first = false`. Any other failure is mapped and thrown. */
    internal suspend fun <T> withResume(path: String, block: suspend (FtpConn, first: Boolean) -> T): T {
        var conn = transferConnection()
        return try {
            block(conn, true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (e is KeelException || !FtpErrors.isConnectionLost(e)) {
                throw FtpErrors.io(e, where, path, true, login.passive, runCatching { conn.client.replyString }.getOrNull())
            }
            dropTransferConnection()
            conn = transferConnection()
            try {
                block(conn, false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                throw FtpErrors.io(e, where, path, true, login.passive, runCatching { conn.client.replyString }.getOrNull())
            }
        }
    }

    override fun download(remotePath: String, sink: TransferSink): Transfer =
        download(remotePath, sink, 0L)

    /** Download into [sink], continuing an earlier partial copy of [resumeFrom] bytes. */
    fun download(remotePath: String, sink: TransferSink, resumeFrom: Long): Transfer {
        val id = UUID.randomUUID().toString()
        val t = Transfer(id, FtpListing.baseName(remotePath), TransferDirection.DOWNLOAD)
        // DownloadBody opens the sink once, so a re-dial continues on the same stream after the
        // bytes already written.
        return start(t, remotePath) { DownloadBody(t, resumeFrom, sink, this, remotePath)() }
    }

    // ── uploads ──────────────────────────────────────────────────────────

    /** "name (n).ext": [name] with the counter [taken] before its extension. */
    private fun renamed(name: String, taken: Int): String {
        val dot = name.lastIndexOf('.')
        return if (dot > 0) "${name.substring(0, dot)} ($taken)${name.substring(dot)}" else "$name ($taken)"
    }

    /** Resolve [policy] to a concrete verdict, asking until the answer is no longer [ConflictPolicy.Ask]. */
    private suspend fun resolve(
        policy: ConflictPolicy,
        info: ConflictInfo,
    ): ConflictPolicy {
        // Each Ask is resolved with the same conflict info until a verdict that is not Ask comes
        // back.
        var current = policy
        while (current is ConflictPolicy.Ask) current = current.resolve(info)
        return current
    }

    override fun upload(source: TransferSource, remoteDir: String, name: String, conflict: ConflictPolicy): Transfer =
        upload(source, remoteDir, name, conflict, resume = false)

    fun upload(
        source: TransferSource, remoteDir: String, name: String,
        conflict: ConflictPolicy, resume: Boolean,
    ): Transfer {
        val t = Transfer(UUID.randomUUID().toString(), name, TransferDirection.UPLOAD)
        // The total is set from the source at creation, so queued uploads already show their size.
        t.state.update { it.copy(total = source.size) }
        val base = FtpListing.join(remoteDir, name)
        return start(t, base) {
            // This connection is used only for the conflict probes. withResume asks for it again
            // and gets the same one while it stays connected.
            val conn = transferConnection()
            // A resume continues the existing file under its own name; otherwise settle a name conflict first.
            val target: String? = if (resume) {
                base
            } else {
                val existing = blockingCall({ conn.disconnectQuietly() }) { statOn(conn, base) }
                if (existing == null) {
                    base
                } else {
                    // Overwrite keeps the base path and Skip yields null. Rename probes counters
                    // from 1 upward, so with "a.txt" and "a (1).txt" both present it picks "a
                    // (2).txt". Any other verdict fails as ALREADY_EXISTS.
                    when (resolve(conflict, ConflictInfo(name, base, existing.size, source.size, TransferDirection.UPLOAD))) {
                        ConflictPolicy.Overwrite -> base
                        ConflictPolicy.Skip -> null
                        ConflictPolicy.Rename -> blockingCall({ conn.disconnectQuietly() }) {
                            var taken = 1
                            while (statOn(conn, FtpListing.join(remoteDir, renamed(name, taken))) != null) taken++
                            FtpListing.join(remoteDir, renamed(name, taken))
                        }
                        else -> throw FtpException("ALREADY_EXISTS", "$base already exists.")
                    }
                }
            }
            // A skip records the reason and leaves the body normally, so start still marks the
            // transfer DONE.
            if (target == null) {
                t.state.update { it.copy(skipped = 1, message = "Skipped: $name already exists.") }
                return@start
            }
            // The meter is a var because each attempt rebuilds it from the offset the server
            // reports.
            val meter = Ref.ObjectRef<Meter>().apply { element = Meter(t) }
            try {
                // A resume, or a re-dial mid-copy, continues after what the server already holds.
                withResume(target, UploadResume(resume, meter, t, this, target, source)::invoke)
            } catch (e: Throwable) {
                // A failed fresh upload leaves a partial file behind; remove it.
                if (!resume) scope.launch { DeleteUploaded(this@FtpSession, target).delete() }
                throw e
            }
            // Report the final bytes the meter's throttle may have held back.
            meter.element.emit()
            t.state.update { it.copy(files = 1) }
        }
    }

    /**
     * This sends QUIT on the browse connection but leaves the field set. The next browse command
     * then meets a connection the server has closed, which exercises the reconnect path in
     * browseLocked.
     */
    internal suspend fun dropBrowseConnectionForTest() {
        browseLock.withLock {
            val conn = browseConn
            if (conn != null) {
                blockingCall { runCatching { conn.client.sendCommand("QUIT") } }
            }
        }
    }

    /** Close the connections, logging out before disconnecting. */
    override fun close() {
        // The closed flag makes repeated calls no-ops. Cancelling the scope cancels running and
        // queued transfers, which then report CANCELLED.
        if (closed) return
        closed = true
        scope.cancel()
        val conns = listOfNotNull(browseConn, transferConn)
        browseConn = null
        transferConn = null
        // Logout sends QUIT and reads its reply, disconnect closes the socket: blocking work kept off the caller's thread.
        if (conns.isNotEmpty()) {
            KeelIo.thread("ftp-close") {
                // Logout failures are ignored so that every connection is still disconnected.
                conns.forEach { c -> runCatching { c.client.logout() }; c.disconnectQuietly() }
            }
        }
    }

    /** Throttled byte accounting so a fast disk doesn't flood the UI with flow updates. */
    internal class Meter(private val t: Transfer, bytes: Long = 0L) {
        /**
         * Volatile because the count is read through emit when publishing progress.
         */
        @Volatile
        var bytes = bytes

        /**
         * The starting offset is excluded from the speed. For example, with base 1000 and bytes at
         * 6000 after 2 s, the speed is 2500 bytes per second.
         */
        private val base = bytes
        private val started = System.nanoTime()
        private var lastEmit = 0L
        fun add(n: Int) {
            bytes += n
            val now = System.nanoTime()
            // Progress is published at most once every 100 ms (100,000,000 ns), however small each
            // chunk is.
            if (now - lastEmit > 100_000_000L) {
                lastEmit = now
                emit()
            }
        }

        fun emit() {
            val elapsed = (System.nanoTime() - started) / 1e9
            t.state.update { it.copy(bytes = bytes, rateBytesPerSec = if (elapsed > 0) ((bytes - base) / elapsed).toLong() else 0L) }
        }
    }
}

/** How long [FtpSession.refusal] waits for a transfer's final reply. */
private const val PROBE_TIMEOUT_MS = 2_000
