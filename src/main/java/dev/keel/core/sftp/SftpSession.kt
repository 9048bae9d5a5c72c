/*
 * Wraps an SSHJ SFTPClient as a RemoteFiles implementation that lists, stats, changes and streams
 * remote files, and runs transfers as coroutines. Every blocking client call goes through op,
 * which moves it onto Dispatchers.IO. Transfers are started by launch inside the session's
 * SupervisorJob scope, and close cancels them all before closing the client. Tree transfers
 * recurse through UploadTreeAction and down, which settle conflicts per file and count progress into one shared
 * Meter per transfer. Uploads of 8 MiB or more are compared against a SHA-256 that the server
 * computes over the SSH connection, when there is one.
 */
package dev.keel.core.sftp

import dev.keel.core.KeelException
import dev.keel.core.SftpException
import dev.keel.core.ssh.SshConnection
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.schmizz.sshj.sftp.FileAttributes
import net.schmizz.sshj.sftp.FileMode
import net.schmizz.sshj.sftp.OpenMode
import net.schmizz.sshj.sftp.RenameFlags
import net.schmizz.sshj.sftp.Response
import net.schmizz.sshj.sftp.SFTPClient
import net.schmizz.sshj.sftp.SFTPException
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.EnumSet
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * An SFTP session over one SSH connection.
 *
 * Transfers run in the session's own [CoroutineScope]; closing the session cancels
 * anything still in flight.
 */
class SftpSession internal constructor(
    internal val sftp: SFTPClient,
    private val conn: SshConnection?,
) : RemoteFiles {

    override val description: String get() = "SFTP"
    /**
     * Reported as true; launch starts each transfer as its own coroutine in scope.
     */
    override val parallel: Boolean get() = true

    /**
     * May be null, and then serverSha256 returns null, so no upload is ever verified.
     */
    internal val connection: SshConnection? get() = conn

    /**
     * SupervisorJob keeps one failed transfer from cancelling the others or the scope.
     * Dispatchers.IO fits because every body does blocking SSHJ I/O. close cancels this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ---- basics ------------------------------------------------------------------

    /** The user's home directory, as the server names it. */
    override suspend fun home(): String = canonicalize(".")

    /** Resolve [path] to the server's own canonical form. */
    suspend fun canonicalize(path: String): String = op(path) { sftp.canonicalize(path) }

    // ---- listing & stat ----------------------------------------------------------

    override suspend fun list(path: String): List<FileEntry> = op(path) {
        // The "." and ".." entries are dropped. Sorting is on !isDirectory first (false before
        // true), so folders come before files, then by lowercased name, e.g. "src", "B.txt",
        // "c.txt".
        sftp.ls(path)
            .filter { it.name != "." && it.name != ".." }
            .map { entry(it.name, join(path, it.name), it.attributes) }
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
    }

    /**
     * statExistence yields null for a missing path, so a missing path gives null instead of an
     * exception. It follows a final symlink.
     */
    override suspend fun stat(path: String): FileEntry? = op(path) {
        sftp.statExistence(path)?.let { attrs -> entry(baseName(path), path, attrs) }
    }

    /** Like [stat] but does not follow a final symlink. */
    suspend fun lstat(path: String): FileEntry? = op(path) {
        // Only NO_SUCH_FILE maps to null; any other status, such as permission denied, propagates.
        try {
            entry(baseName(path), path, sftp.lstat(path))
        } catch (e: SFTPException) {
            if (e.statusCode == Response.StatusCode.NO_SUCH_FILE) null else throw e
        }
    }

    // ---- mutation ----------------------------------------------------------------

    override suspend fun mkdir(path: String) = op(path) { sftp.mkdir(path) }

    /** `mkdir -p`. */
    suspend fun mkdirs(path: String) = op(path) { sftp.mkdirs(path) }

    /**
     * With EXCL the open fails if the path already exists, so an existing file is never truncated.
     * The handle is closed at once, which leaves an empty file.
     */
    override suspend fun createFile(path: String) = op(path) {
        sftp.open(path, EnumSet.of(OpenMode.CREAT, OpenMode.EXCL, OpenMode.WRITE)).close()
    }

    /**
     * Keeps the low 12 bits (permissions plus setuid, setgid and sticky), so file-type bits are
     * never sent. For example, 0x81A4 becomes 0x1A4 (octal 644).
     */
    override suspend fun chmod(path: String, mode: Int) = op(path) { sftp.chmod(path, mode and 0xFFF) }

    /**
     * Returns true when the server accepted the times and false for any failure other than
     * cancellation.
     */
    override suspend fun setTimes(path: String, mtimeMs: Long): Boolean = try {
        op(path) {
            // SFTP times are whole seconds, so 12_345 ms becomes 12 s; atime is set to the same
            // value as mtime.
            val secs = mtimeMs / 1000
            sftp.setattr(path, FileAttributes.Builder().withAtimeMtime(secs, secs).build())
        }
        true
    } catch (e: Throwable) {
        // Cancellation is rethrown so that a cancelled coroutine is not reported as a plain false.
        if (e is CancellationException) throw e
        false // best-effort: a server that rejects it is not an error
    }

    /** Rename within the remote. Refuses to silently clobber unless asked. */
    override suspend fun rename(from: String, to: String, overwrite: Boolean) = op(from) {
        // When overwrite is set, the existing target is removed without recursion, so a non-empty
        // directory target makes rmdir fail and that error propagates before any rename.
        if (sftp.statExistence(to) != null) {
            if (!overwrite) throw SftpException("SFTP_FILE_ALREADY_EXISTS", "$to already exists.")
            deleteBlocking(to, recursive = false)
        }
        sftp.rename(from, to)
    }

    /**
     * Atomic replace. Returns false where the server lacks the posix-rename extension.
     */
    override suspend fun renameOver(from: String, to: String): Boolean = op(from) {
        // Reads the extensions the server advertised. Without posix-rename it returns false and
        // touches neither path, so the caller can take another route.
        if (!sftp.sftpEngine.supportsServerExtension("posix-rename", "openssh.com")) return@op false
        sftp.rename(from, to, EnumSet.of(RenameFlags.OVERWRITE))
        true
    }

    /**
     * The whole recursive delete runs within one hop onto the IO dispatcher.
     */
    override suspend fun delete(path: String, recursive: Boolean) = op(path) { deleteBlocking(path, recursive) }

    /**
     * Works depth first: the children go, then the emptied directory. If recursive is false, a
     * directory goes straight to rmdir, which the server refuses when it is not empty.
     */
    private fun deleteBlocking(path: String, recursive: Boolean) {
        val attrs = sftp.lstat(path) // lstat: a symlink is removed, not followed
        // lstat reports a symlink to a directory as a link, so it goes to rm and its target is
        // left alone.
        if (attrs.type != FileMode.Type.DIRECTORY) {
            sftp.rm(path)
            return
        }
        if (recursive) {
            for (child in sftp.ls(path)) {
                // Skipping the dot entries keeps the walk from looping into the directory itself
                // or climbing into its parent.
                if (child.name != "." && child.name != "..") {
                    deleteBlocking(join(path, child.name), recursive = true)
                }
            }
        }
        sftp.rmdir(path)
    }

    // ---- content -----------------------------------------------------------------

    /** A whole file, capped at [maxBytes]. */
    suspend fun readBytes(path: String, maxBytes: Int = 16 * 1024 * 1024): ByteArray = op(path) {
        // The length is checked before any data is read. The message rounds down to whole MiB with
        // shr 20, so the default cap shows as 16.
        sftp.open(path, EnumSet.of(OpenMode.READ)).use { f ->
            val size = f.length()
            if (size > maxBytes) {
                throw SftpException("SFTP_TOO_LARGE", "$path is larger than ${maxBytes shr 20} MiB.")
            }
            f.RemoteFileInputStream().use { it.readBytes() }
        }
    }

    /** Create or replace [path] with [bytes]. */
    suspend fun writeBytes(path: String, bytes: ByteArray) = op(path) {
        // TRUNC makes new content fully replace an old file, even one that was longer.
        sftp.open(path, EnumSet.of(OpenMode.CREAT, OpenMode.TRUNC, OpenMode.WRITE)).use { f ->
            f.RemoteFileOutputStream(0, 16).use { out ->
                var offset = 0
                // Writes in CHUNK pieces: 100_000 bytes go as 32768, 32768, 32768 and 1696.
                while (offset < bytes.size) {
                    val n = minOf(CHUNK, bytes.size - offset)
                    out.write(bytes, offset, n)
                    offset += n
                }
            }
        }
    }

    /** A streaming read. The caller owns the stream and must close it. */
    suspend fun openInput(path: String): InputStream = op(path) {
        // The remote handle opened here belongs to the returned stream and stays open until that
        // stream is closed.
        val f = sftp.open(path, EnumSet.of(OpenMode.READ))
        // Read-ahead keeps up to 16 read requests outstanding.
        val stream = f.ReadAheadRemoteFileInputStream(16)
        // Closing the stream also closes the remote handle.
        object : FilterInputStream(stream) {
            // The handle is closed in finally, so it is released even when the stream's own close
            // throws.
            override fun close() {
                try {
                    super.close()
                } finally {
                    f.close()
                }
            }
        }
    }

    /** A streaming write. [append] continues at the end of the file instead of truncating it. */
    suspend fun openOutput(path: String, append: Boolean = false): OutputStream = op(path) {
        // APPEND takes the place of TRUNC, so the existing content is kept.
        val modes = EnumSet.of(OpenMode.CREAT, OpenMode.WRITE, if (append) OpenMode.APPEND else OpenMode.TRUNC)
        val f = sftp.open(path, modes)
        // RemoteFileOutputStream writes at explicit offsets, so appending starts at the current
        // length; otherwise it starts at 0.
        val start = if (append) f.length() else 0L
        val stream = f.RemoteFileOutputStream(start, 16)
        // Closing the stream also closes the remote handle.
        object : FilterOutputStream(stream) {
            // FilterOutputStream's own bulk write would call write(int) once per byte. This
            // forwards the whole range to the remote stream in a single call.
            override fun write(b: ByteArray, off: Int, len: Int) {
                out.write(b, off, len)
            }

            override fun close() {
                try {
                    super.close()
                } finally {
                    f.close()
                }
            }
        }
    }

    // ---- transfers ---------------------------------------------------------------

    /**
     * Move one local file to the remote as [name] under [remoteDir].
     * [conflict] decides what happens if the target exists.
     */
    override fun upload(source: TransferSource, remoteDir: String, name: String, conflict: ConflictPolicy): Transfer {
        // The Transfer is returned at once. The work runs on scope and reports through t.state.
        val t = Transfer(UUID.randomUUID().toString(), name, TransferDirection.UPLOAD)
        t.state.update { it.copy(total = source.size) }
        return launch(t, source::progress) { meter ->
            val target = remoteTarget(remoteDir, name, source.size, conflict)
            if (target == null) {
                t.state.update { it.copy(skipped = 1, message = "Skipped: $name already exists.") }
                return@launch
            }
            // An opener is passed rather than a stream, so that uploadOne can reopen the source
            // for its retry after a checksum mismatch.
            val checked = { source.open() }
            val verified = uploadOne(checked, target, meter)
            // The message changes only when the checksum was verified; otherwise the earlier
            // message is kept.
            t.state.update { it.copy(files = 1, message = if (verified) "Checksum matches the original" else it.message) }
        }
    }

    override fun download(remotePath: String, sink: TransferSink): Transfer {
        // The total is the remote file's length, read when it is opened.
        val t = Transfer(UUID.randomUUID().toString(), baseName(remotePath), TransferDirection.DOWNLOAD)
        return launch(t, sink::progress) { meter -> runDownload(t, remotePath, sink, meter) }
    }

    /** Upload a directory (or a single file) from the device. */
    fun uploadTree(fs: LocalFs, localPath: String, remoteDir: String, conflict: ConflictPolicy = ConflictPolicy.Fail): Transfer {
        // The display name is the last path segment.
        val t = Transfer(UUID.randomUUID().toString(), localPath.substringAfterLast('/'), TransferDirection.UPLOAD)
        return launch(t, body = UploadTreeAction(fs, localPath, t, remoteDir, this, conflict))
    }

    /** Download [remotePath] (a file or a whole tree) to [localDir] on the device. */
    fun downloadTree(
        remotePath: String,
        fs: LocalFs,
        localDir: String,
        conflict: ConflictPolicy = ConflictPolicy.Fail,
    ): Transfer {
        val t = Transfer(UUID.randomUUID().toString(), baseName(remotePath), TransferDirection.DOWNLOAD)
        return launch(t) { meter ->
            val root = stat(remotePath) ?: throw SftpException("SFTP_NO_SUCH_FILE", "$remotePath does not exist.")
            // A full listing pass runs before any byte moves, so progress has totals. For example,
            // a folder with files of 10 and 20 bytes and an empty subfolder gives (30, 2).
            val (bytes, files) = walk(root)
            t.state.update { it.copy(total = bytes, totalFiles = files) }
            down(fs, conflict, meter, t, root, localDir)
        }
    }

    private suspend fun walk(entry: FileEntry): Pair<Long, Int> {
        // Any type other than DIR counts as one file of its reported size; an empty directory adds
        // (0, 0).
        if (entry.type != FileType.DIR) return entry.size to 1
        var bytes = 0L
        var files = 0
        for (child in list(entry.path)) {
            val (b, f) = walk(child)
            bytes += b
            files += f
        }
        return bytes to files
    }

    /**
     * One Meter serves every file of the transfer. t.job holds the coroutine's Job.
     */
    private fun launch(t: Transfer, tell: (Long, Long) -> Unit = { _, _ -> }, body: suspend (Meter) -> Unit): Transfer {
        val meter = Meter(t, tell)
        t.job = scope.launch {
            runTransfer(t, body, meter)
        }
        return t
    }

    // ---- plumbing ----------------------------------------------------------------

    /** Copies [input] to [out], counting into [meter]; stops when the coroutine is cancelled. */
    @Throws(IOException::class)
    internal suspend fun copy(input: InputStream, out: OutputStream, meter: Meter) {
        // Cancellation is checked before each 64 KiB read, so a cancelled transfer stops within
        // one buffer.
        val buf = ByteArray(64 * 1024)
        while (true) {
            coroutineContext.ensureActive()
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            meter.add(n)
        }
        out.flush()
    }

    /** Download one remote entry into [dir] on the device, recursing. Conflicts are decided per file. */
    private suspend fun down(
        fs: LocalFs,
        policy: ConflictPolicy,
        meter: Meter,
        t: Transfer,
        entry: FileEntry,
        dir: String,
    ) {
        coroutineContext.ensureActive()
        // An existing local entry with the same name must be a folder and is merged into; anything
        // else fails with CONFLICT.
        if (entry.type == FileType.DIR) {
            val target = fs.find(dir, entry.name)?.let {
                if (!it.isDirectory) {
                    throw KeelException("CONFLICT", "${entry.name} exists on the device and is not a folder.")
                }
                it.path
            } ?: fs.mkdir(dir, entry.name)
            for (child in list(entry.path)) down(fs, policy, meter, t, child, target)
            return
        }
        // Only regular files and symlinks that do not lead to a folder are copied. Other types are
        // passed over without being counted.
        if (entry.type != FileType.FILE && entry.type != FileType.SYMLINK) return
        if (entry.type == FileType.SYMLINK && entry.targetType == FileType.DIR) return

        var name = entry.name
        val existing = fs.find(dir, name)
        if (existing != null) {
            val info = ConflictInfo(name, existing.path, existing.size, entry.size, TransferDirection.DOWNLOAD)
            when (resolve(policy, info)) {
                // Overwrite keeps the name, and openOutput then writes over the existing file.
                ConflictPolicy.Overwrite -> {}
                ConflictPolicy.Skip -> {
                    meter.bytes += entry.size
                    t.state.update { it.copy(files = it.files + 1, skipped = it.skipped + 1) }
                    return
                }
                // Tries n = 1, 2 and so on until a name is free: with "a.txt" and "a (1).txt"
                // present, it picks "a (2).txt".
                ConflictPolicy.Rename -> {
                    var n = 1
                    while (fs.find(dir, renamed(entry.name, n)) != null) n++
                    name = renamed(entry.name, n)
                }
                else -> throw KeelException("CONFLICT", "${existing.path} already exists.")
            }
        }
        var opened = false
        try {
            withContext(Dispatchers.IO) {
                // Opening by path follows symlinks, so a SYMLINK entry downloads its target's
                // content.
                sftp.open(entry.path, EnumSet.of(OpenMode.READ)).use { f ->
                    f.RemoteFileInputStream().use { input ->
                        fs.openOutput(dir, name).use { out ->
                            opened = true
                            copy(input, out, meter)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // A failed download removes the partial file from the device once it has been opened.
            if (opened) runCatching { fs.find(dir, name)?.let { fs.delete(it.path) } }
            // Errors during cleanup are swallowed, so the original failure, including
            // cancellation, is what propagates.
            throw e
        }
        t.state.update { it.copy(files = it.files + 1) }
    }

    /** Follows [ConflictPolicy.Ask] until it yields a concrete decision. */
    private suspend fun resolve(policy: ConflictPolicy, info: ConflictInfo): ConflictPolicy {
        // Ask may answer with another Ask, so the loop runs until a concrete policy comes back.
        // Fail and any other unhandled result reach the callers' else branch and throw.
        var p = policy
        while (p is ConflictPolicy.Ask) p = p.resolve(info)
        return p
    }

    /** The remote path to write [name] into, resolving [policy]; null means skip. */
    internal suspend fun remoteTarget(remoteDir: String, name: String, size: Long, policy: ConflictPolicy): String? {
        val want = join(remoteDir, name)
        // A missing target short-circuits to want without consulting the policy.
        val existing = withContext(Dispatchers.IO) { sftp.statExistence(want) }
            ?: return want // no clash, nothing to decide
        val info = ConflictInfo(name, want, existing.size, size, TransferDirection.UPLOAD)
        return when (resolve(policy, info)) {
            ConflictPolicy.Overwrite -> want
            ConflictPolicy.Skip -> null
            // Uses the same numbering as downloads, checked against the server, e.g. "a (1).txt".
            ConflictPolicy.Rename -> withContext(Dispatchers.IO) {
                var n = 1
                while (sftp.statExistence(join(remoteDir, renamed(name, n))) != null) n++
                join(remoteDir, renamed(name, n))
            }
            else -> throw SftpException("SFTP_FILE_ALREADY_EXISTS", "$want already exists.")
        }
    }

    /**
     * Write [dest] from [input], hashing as we go, then compare with the checksum the
     * server reports. Returns true when the checksum was verified. A mismatch is retried
     * once; a second mismatch fails the upload.
     *
     * Files under 8 MiB, and uploads to a server that cannot be asked, stand unverified.
     */
    internal suspend fun uploadOne(input: () -> InputStream, dest: String, meter: Meter): Boolean =
        withContext(Dispatchers.IO) {
            // At most two attempts. Each one reopens the source through input() and recreates dest
            // with TRUNC.
            val base = meter.bytes
            repeat(2) {
                // Each attempt counts its bytes from the same starting point.
                meter.bytes = base
                // A fresh digest each attempt makes a retry hash only its own bytes.
                val digest = MessageDigest.getInstance("SHA-256")
                var count = 0L
                // A failed write removes the partial file.
                try {
                    sftp.open(dest, EnumSet.of(OpenMode.CREAT, OpenMode.TRUNC, OpenMode.WRITE)).use { f ->
                        f.RemoteFileOutputStream(0, 16).use { out ->
                            input().use { raw ->
                                val counted = object : FilterInputStream(raw) {
                                    // Both read forms hash exactly the bytes handed to the caller;
                                    // copy uses the array form.
                                    override fun read(): Int {
                                        val b = super.read()
                                        if (b >= 0) {
                                            digest.update(b.toByte())
                                            count++
                                        }
                                        return b
                                    }

                                    override fun read(b: ByteArray, off: Int, len: Int): Int {
                                        val n = super.read(b, off, len)
                                        // A result of 0 or -1 adds nothing to the digest or count.
                                        if (n > 0) {
                                            digest.update(b, off, n)
                                            count += n
                                        }
                                        return n
                                    }
                                }
                                copy(counted, out, meter)
                            }
                        }
                    }
                } catch (t: Throwable) {
                    // Any failure, including cancellation, removes the partial remote file. An
                    // error from rm is ignored so the original failure is rethrown.
                    runCatching { sftp.rm(dest) }
                    throw t
                }
                // count is the number of bytes actually read, not a declared size. Below 8 MiB
                // (8_388_608 bytes) the upload ends unverified, so a 1 MiB file is never checked.
                if (count < 8L * 1024 * 1024) return@withContext false
                // If the server cannot report a hash, the upload is unverified, not failed.
                val remote = serverSha256(dest) ?: return@withContext false
                // Lowercase hex, two digits per byte, 64 characters in all. A mismatch falls
                // through to the next attempt.
                if (digest.digest().joinToString("") { "%02x".format(it) } == remote) return@withContext true
            }
            // Reached only after both attempts mismatched.
            throw SftpException("SFTP_CHECKSUM", "${baseName(dest)} arrived changed: its checksum on the " +
                "server differs from the original, twice. It was not what you sent; try again.")
        }

    /**
     * The checksum the server holds for [path], or null when it cannot be asked. Tries
     * sha256sum, then shasum, then openssl, so the file is hashed where it lives.
     */
    private suspend fun serverSha256(path: String): String? {
        // Without an SSH connection, no command can be run.
        val conn = this.conn ?: return null
        // The path is wrapped in single quotes, and each quote inside becomes '\'', so the shell
        // sees the path literally: it's.txt becomes 'it'\''s.txt'.
        val quoted = "'" + path.replace("'", "'\\''") + "'"
        // Each || falls through to the next tool when one is missing or fails, and stderr is
        // discarded. The "--" stops option parsing for paths that start with "-".
        val cmd = "sha256sum -- $quoted 2>/dev/null || " +
            "shasum -a 256 -- $quoted 2>/dev/null || " +
            "openssl dgst -sha256 -r $quoted 2>/dev/null"
        // Best effort: any failure means no checksum.
        val result = runCatching { conn.exec(cmd, 600_000L) }.getOrNull() ?: return null
        return parseSha256(result.stdout)
    }

    /** Progress accounting. Publishes at most once every 100 ms. */
    internal class Meter(
        private val t: Transfer,
        /** The source's or sink's progress, told on each emit. */
        private val tell: (done: Long, total: Long) -> Unit = { _, _ -> },
    ) {
        /**
         * Public because skipped files are added to it directly, without emitting.
         */
        var bytes = 0L
        private val started = System.nanoTime()
        private var lastEmit = 0L

        fun add(n: Int) {
            bytes += n
            val now = System.nanoTime()
            // Publishes at most once per 100 ms: after an emit at 0 ms, adds at 40 and 90 ms stay
            // silent and the one at 130 ms publishes.
            if (now - lastEmit > 100_000_000L) { // 100 ms
                lastEmit = now
                emit()
            }
        }

        fun emit() {
            // The rate is the average since the meter was created: 50 MB after 10 s gives 5 MB/s.
            // Zero elapsed time yields 0.
            val elapsed = (System.nanoTime() - started) / 1_000_000_000.0
            // Taken before update because update may run its lambda more than once.
            val b = bytes
            t.state.update {
                it.copy(bytes = b, rateBytesPerSec = if (elapsed > 0) (b / elapsed).toLong() else 0L)
            }
            tell(b, t.state.value.total)
        }
    }

    override fun close() {
        // The scope is cancelled before the client is closed, so transfers are told to stop first.
        // An error from closing the client is ignored.
        scope.cancel()
        runCatching { sftp.close() }
    }

    // ---- private helpers ---------------------------------------------------------

    /** Runs [block] on the IO dispatcher, mapping an [IOException] to the error built by [sftpError]. */
    private suspend fun <T> op(path: String, block: () -> T): T = withContext(Dispatchers.IO) {
        // Every blocking SSHJ call made by the public operations runs here on the IO dispatcher.
        try {
            // Exceptions other than IOException pass through unchanged.
            block()
        } catch (e: IOException) {
            throw sftpError(e, path)
        }
    }

    /**
     * Avoids a double slash: "/" and "etc" give "/etc", and "/home/u" and "a" give "/home/u/a".
     */
    internal fun join(dir: String, name: String): String =
        if (dir.endsWith("/")) "$dir$name" else "$dir/$name"

    /**
     * "/a/b/" gives "b". "/" trims to an empty string and is reported as "/".
     */
    private fun baseName(path: String): String =
        path.trimEnd('/').substringAfterLast('/').ifEmpty { "/" }

    /** `name (n).ext`, or `name (n)` when there is no extension. */
    private fun renamed(name: String, n: Int): String {
        // dot > 0 means a leading-dot name has no extension: ".bashrc" becomes ".bashrc (1)", and
        // "a.tar.gz" becomes "a.tar (1).gz".
        val dot = name.lastIndexOf('.')
        return if (dot > 0) "${name.substring(0, dot)} ($n)${name.substring(dot)}" else "$name ($n)"
    }

    /**
     * Any other server type maps to OTHER, which down does not copy.
     */
    private fun typeOf(a: FileAttributes): FileType = when (a.type) {
        FileMode.Type.REGULAR -> FileType.FILE
        FileMode.Type.DIRECTORY -> FileType.DIR
        FileMode.Type.SYMLINK -> FileType.SYMLINK
        else -> FileType.OTHER
    }

    /**
     * mtime is converted from seconds to milliseconds. uid and gid are null when the server sent
     * no UIDGID flag, and mode is 0 when no mode was sent. A symlink costs two extra requests.
     */
    private fun entry(name: String, path: String, a: FileAttributes): FileEntry = FileEntry(
        name = name,
        path = path,
        type = typeOf(a),
        size = a.size,
        mtime = a.mtime * 1000L,
        mode = a.mode?.permissionsMask ?: 0,
        owner = if (a.has(FileAttributes.Flag.UIDGID)) a.uid else null,
        group = if (a.has(FileAttributes.Flag.UIDGID)) a.gid else null,
        linkTarget = if (a.type == FileMode.Type.SYMLINK) {
            // A readlink failure gives null. Likewise, a dangling link leaves targetType null
            // because the stat fails.
            runCatching { sftp.readlink(path) }.getOrNull()
        } else null,
        targetType = if (a.type == FileMode.Type.SYMLINK) {
            // stat() follows the link — that is what "linked" means.
            runCatching { typeOf(sftp.stat(path)) }.getOrNull()
        } else null,
    )

    private companion object {
        // The write size used by writeBytes.
        const val CHUNK = 32 * 1024
    }
}
