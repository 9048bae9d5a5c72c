/*
 * Provides file transfers on the device's own storage, where subclasses open the actual streams
 * and this class handles everything around them. Upload and download both build a Transfer handle,
 * then hand a body to run, which launches that body on a shared scope and turns its outcome into
 * RUNNING, DONE, CANCELLED or ERROR states. Each body copies bytes through pump, which calls a
 * counting callback so run can publish byte counts and speed. Uploads first check the target with
 * stat and settle name conflicts before any bytes move. Calling close cancels every transfer still
 * running.
 */
package dev.keel.core.sftp

import dev.keel.core.KeelException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * [RemoteFiles] on storage of the device itself. Subclasses only supply
 * streams for paths; uploads and downloads run here as [Transfer]s with
 * progress, conflict handling, cancellation and error reporting.
 */
abstract class OnDeviceFiles : RemoteFiles {
    override val parallel: Boolean get() = super.parallel
    override val encrypted: Boolean get() = true

    override suspend fun renameOver(from: String, to: String): Boolean =
        super.renameOver(from, to)

    override suspend fun setTimes(path: String, epochMillis: Long): Boolean =
        super.setTimes(path, epochMillis)

    /** Open `path` for reading; the caller closes the stream. */
    protected abstract fun openIn(path: String): InputStream

    /** Open a writable target for `name` inside `dir`; the caller closes the stream. */
    protected abstract fun openOut(dir: String, name: String): OutputStream

    /**
     * The SupervisorJob keeps one failed transfer from cancelling the others; close cancels them
     * all together.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Adds a slash only when one is missing, so "docs/" or "docs" with "a.txt" both give
     * "docs/a.txt".
     */
    protected fun join(dir: String, name: String): String =
        if (dir.endsWith("/")) dir + name else "$dir/$name"

    /** "report.pdf" → "report (2).pdf" for conflict-resolution "Rename". */
    internal fun numbered(name: String, n: Int): String {
        val dot = name.lastIndexOf('.')
        // Requiring dot > 0 keeps a leading-dot name whole, so ".profile" becomes ".profile (2)";
        // "a.tar.gz" becomes "a.tar (2).gz", since only the last dot counts.
        return if (dot > 0) {
            "${name.substring(0, dot)} ($n)${name.substring(dot)}"
        } else {
            "$name ($n)"
        }
    }

    /**
     * Runs a transfer body on the scope and reports its progress, cancellation
     * and errors in the handle's state. Progress is emitted at most every 100 ms
     * while bytes are counted, and once more when the body finishes.
     */
    private fun run(t: Transfer, body: suspend (count: (Int) -> Unit) -> Unit): Transfer {
        val started = System.nanoTime()
        var sent = 0L
        var lastEmit = 0L
        // Adds up the bytes and emits only when more than 100,000,000 ns have passed since the
        // last emit; the final total is emitted separately after the body.
        val count: (Int) -> Unit = { n ->
            sent += n
            val now = System.nanoTime()
            if (now - lastEmit > 100_000_000) {
                lastEmit = now
                emit(started, t, sent)
            }
        }
        // The job is kept on the handle so the transfer can be cancelled through it.
        t.job = scope.launch {
            t.state.update { it.copy(state = TransferState.RUNNING) }
            try {
                body(count)
                emit(started, t, sent)
                t.state.update { it.copy(state = TransferState.DONE, bytes = sent) }
            } catch (error: CancellationException) {
                t.state.update {
                    it.copy(state = TransferState.CANCELLED, message = "Transfer canceled.")
                }
            } catch (error: Exception) {
                t.state.update {
                    it.copy(
                        state = TransferState.ERROR,
                        message =
                            (error as? KeelException)?.message
                                ?: error.message
                                ?: "Couldn't copy ${it.name}."
                    )
                }
            }
        }
        return t
    }

    private fun emit(started: Long, transfer: Transfer, sent: Long) {
        // Elapsed time is in seconds, so 5,000,000 bytes after 2.0 s gives 2,500,000 bytes per
        // second; at zero elapsed time the speed is 0.
        val elapsed = (System.nanoTime() - started) / 1e9
        transfer.state.update {
            it.copy(
                bytes = sent,
                rateBytesPerSec = if (elapsed > 0) (sent / elapsed).toLong() else 0L
            )
        }
    }

    /** Copies source to sink, honoring coroutine cancellation between buffers. */
    internal suspend fun pump(`in`: InputStream, out: OutputStream, count: (Int) -> Unit) {
        val buf = ByteArray(65536)
        while (true) {
            // Cancellation is checked once per 64 KiB buffer, before each read; a read that is
            // already blocked is not interrupted.
            coroutineContext.ensureActive()
            val n = `in`.read(buf)
            // A negative count means end of stream; a zero-length read writes nothing and the loop
            // goes on.
            if (n < 0) break
            out.write(buf, 0, n)
            count(n)
        }
    }

    override fun upload(
        source: TransferSource,
        remoteDir: String,
        name: String,
        conflict: ConflictPolicy
    ): Transfer {
        val t = Transfer(UUID.randomUUID().toString(), name, TransferDirection.UPLOAD)
        t.state.update { it.copy(total = source.size) }
        return run(t) { count ->
            var target = name
            val existing = stat(join(remoteDir, name))
            if (existing != null) {
                var policy = conflict
                // An Ask policy may resolve to another Ask, so resolving repeats until a concrete
                // policy comes back.
                while (policy is ConflictPolicy.Ask) {
                    policy =
                        policy.resolve(
                            ConflictInfo(
                                name,
                                join(remoteDir, name),
                                existing.size,
                                source.size,
                                TransferDirection.UPLOAD
                            )
                        )
                }
                when (policy) {
                    // Overwriting a file falls through to openOut with the same name; only an
                    // existing folder stops it.
                    ConflictPolicy.Overwrite ->
                        if (existing.isDirectory) {
                            throw KeelException("EXISTS", "$name is a folder there.")
                        }

                    ConflictPolicy.Skip -> {
                        t.state.update {
                            it.copy(
                                skipped = 1,
                                message = "Skipped: $name already exists."
                            )
                        }
                        // This leaves only the body, so run still marks the transfer DONE, with 0
                        // bytes sent and files left at 0.
                        return@run
                    }

                    ConflictPolicy.Rename -> {
                        var i = 1
                        // Numbering starts at 1: if "report (1).pdf" is already present, the
                        // upload goes to "report (2).pdf".
                        while (stat(join(remoteDir, numbered(name, i))) != null) i++
                        target = numbered(name, i)
                    }

                    else -> throw KeelException("EXISTS", "$name already exists.")
                }
            }
            withContext(Dispatchers.IO) {
                // The nested use calls close the output stream first, then the input, even when
                // pump throws.
                source.open().use { `in` -> openOut(remoteDir, target).use { out -> pump(`in`, out, count) } }
            }
            t.state.update { it.copy(files = 1) }
        }
    }

    override fun download(remotePath: String, sink: TransferSink): Transfer {
        // A trailing slash is dropped first, so "/a/b/" yields "b".
        val name = remotePath.trimEnd('/').substringAfterLast('/')
        val t = Transfer(UUID.randomUUID().toString(), name, TransferDirection.DOWNLOAD)
        return run(t) { count ->
            stat(remotePath)?.let { entry ->
                t.state.update { it.copy(total = entry.size) }
            }
            withContext(Dispatchers.IO) {
                openIn(remotePath).use { `in` -> (sink.open() ?: throw KeelException("FAILED", "Can't write where $name should go.")).use { out -> pump(`in`, out, count) } }
            }
            t.state.update { it.copy(files = 1) }
        }
    }

    override fun close() {
        scope.cancel()
    }
}
