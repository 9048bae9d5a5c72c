/*
 * Holds two helpers for the forward classes. splice pumps bytes both ways between two stream pairs
 * on the shared executor and tears everything down once. bindError turns a failed listen into a
 * KeelException with a message for the user.
 */
package dev.keel.core.forward

import dev.keel.core.KeelException
import dev.keel.core.ssh.KeelIo
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.BindException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Bidirectionally copy between two streams until either direction closes or
 * fails, then close every resource and call [onDone] exactly once. Each copy
 * loop runs on the shared executor.
 */
internal fun splice(
    a: Pair<InputStream, OutputStream>,
    b: Pair<InputStream, OutputStream>,
    closeables: List<Closeable>,
    onDone: () -> Unit,
) {
    // Counts the copy loops that have ended. The first one to finish sees 1 and does the teardown;
    // the second sees 2 and does nothing, so onDone runs only once.
    val remaining = AtomicInteger(0)
    fun finish() {
        if (remaining.incrementAndGet() == 1) {
            // Closing every resource also unblocks the other loop's pending read, which then ends
            // by end of stream or by an exception.
            closeables.forEach { runCatching { it.close() } }
            onDone()
        }
    }

    fun copy(src: InputStream, dst: OutputStream) = KeelIo.executor.execute {
        try {
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val n = src.read(buffer)
                if (n < 0) break
                dst.write(buffer, 0, n)
                // Flushing after each chunk of up to 32 KiB keeps interactive traffic from sitting
                // in a buffer.
                dst.flush()
            }
        } catch (_: IOException) {
            // One side closed; the splice is over.
        } finally {
            // Runs on normal end of stream, on IOException or on any other throwable, so the
            // teardown counter always advances.
            finish()
        }
    }

    copy(a.first, b.second)
    copy(b.first, a.second)
}

/** Map a bind failure to a clear, actionable message. */
internal fun bindError(spec: ForwardSpec, e: Exception): KeelException =
    KeelException(
        "FORWARD_BIND",
        if (e is BindException) {
            "Port ${spec.bindPort} on ${spec.bindAddress} is already in use or not allowed. " +
                "Choose another local port (ports below 1024 need root on Android)."
        } else {
            "Could not listen on ${spec.bindAddress}:${spec.bindPort}: ${e.message}"
        },
        e,
    )
