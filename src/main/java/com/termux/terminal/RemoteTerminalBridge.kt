/*
 * Joins a remote byte stream to a local terminal emulator that has no shell process behind it.
 * Remote output enters through feed and is queued, then appended to the emulator on the main
 * thread in bounded batches. Keystrokes and emulator replies land in the session's write queue,
 * where a daemon thread reads them and hands copies to onInput. The bridge must be built on the
 * main thread, and close stops both directions.
 */
package com.termux.terminal

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The byte seam between a remote PTY and Termux's [TerminalEmulator]: raw remote output is
 * appended straight into the emulator, and user input is forwarded through the session's input
 * queue to [onInput]. One local session without a shell process backs the emulator.
 */
class RemoteTerminalBridge(
    transcriptRows: Int,
    client: TerminalSessionClient,
    private val onInput: (ByteArray) -> Unit,
) {
    /** Never started as a child process; never closed (its fd is -1 so close() must not run). */
    val session: TerminalSession = TerminalSession(
        "/system/bin/sh", "/", emptyArray(), emptyArray(), transcriptRows, client
    )

    /**
     * Every drain is posted here, so all emulator appends run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var closed = false

    // Main-thread inbox toward the emulator, drained at a byte budget per pass so a large feed
    // can't hold the main thread for long.
    private val pending = ConcurrentLinkedQueue<ByteArray>()
    /**
     * True while a drainRunnable is posted but not yet started, so at most one post is pending
     * however many feeds arrive.
     */
    private val drainScheduled = AtomicBoolean(false)

    val emulator: TerminalEmulator

    init {
        // Enforced because the emulator built here is afterwards only appended to through
        // main-looper posts.
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "Create terminal bridges on the main thread"
        }
        // Created directly against the session, which never starts a shell process.
        emulator = TerminalEmulator(
            session,
            80,
            24,
            transcriptRows,
            client
        )
        session.mEmulator = emulator
        // There is no local process; give the session a placeholder PID so it looks process-backed.
        session.mShellPid = Int.MAX_VALUE
        // This remote bridge has no local PTY fd; input is forwarded via `onInput`, not this fd.
        try {
            // Sets the private fd field through reflection; if the lookup fails, the exception is
            // ignored and the field keeps its value.
            TerminalSession::class.java.getDeclaredField("mTerminalFileDescriptor").apply {
                isAccessible = true
                setInt(session, -1)
            }
        } catch (e: ReflectiveOperationException) {
        }

        // Drain the session's write queue (vt100 replies + keystrokes) toward the remote.
        Thread({ pumpInput() }, "keel-term-input").apply {
            isDaemon = true
            start()
        }
    }

    private val drainRunnable: Runnable = Runnable {
        // Cleared before draining so that a feed arriving mid-pass can schedule the next pass.
        drainScheduled.set(false)
        // A chunk is appended whole even past the budget: with three 100 KiB chunks queued, the
        // third takes the budget to -44 KiB and ends the pass.
        var budget = 256 * 1024
        var wrote = false
        while (budget > 0) {
            val chunk = pending.poll() ?: break
            emulator.append(chunk, chunk.size)
            budget -= chunk.size
            wrote = true
        }
        // Leftover chunks get one follow-up post, unless a concurrent feed has already made one.
        if (pending.isNotEmpty() && drainScheduled.compareAndSet(false, true)) {
            main.post(drainRunnable)
        }
        if (wrote) {
            // Surface emulator changes to the session's client.
            session.notifyScreenUpdate()
        }
    }

    private fun pumpInput() {
        val buffer = ByteArray(4096)
        while (true) {
            val read = session.mTerminalToProcessIOQueue.read(buffer, true)
            if (read <= 0) return
            // The buffer is reused by the next read, so each forwarded array is a trimmed copy;
            // input read after close is dropped.
            if (!closed) onInput(buffer.copyOf(read))
        }
    }

    /** Feed remote output. Safe from any thread; appends happen on the main thread. */
    fun feed(bytes: ByteArray) {
        if (closed || bytes.isEmpty()) return
        // The array is queued by reference, so changing it before the drain changes what is
        // appended.
        pending.add(bytes)
        if (drainScheduled.compareAndSet(false, true)) main.post(drainRunnable)
    }

    fun paste(text: String) {
        emulator.paste(text)
    }

    /** Write raw bytes to the remote through the emulator-backed session queue. */
    fun writeInput(bytes: ByteArray) {
        // These bytes reach onInput through the pump thread, the same way typed keys do.
        session.write(bytes, 0, bytes.size)
    }

    fun columns(): Int = emulator.mColumns

    fun rows(): Int = emulator.mRows

    fun updateClient(client: TerminalSessionClient) {
        session.updateTerminalSessionClient(client)
    }

    /** Paint Keel's terminal palette into the emulator's live and default color tables. */
    fun applyPalette(colors: IntArray) {
        val current = emulator.mColors.mCurrentColors
        // Palette entries beyond either table's length are ignored.
        colors.forEachIndexed { index, color ->
            if (index < current.size) current[index] = color
        }
        // The default table lives in TerminalColors.COLOR_SCHEME rather than in this emulator, so
        // it is overwritten there as well.
        val defaults = TerminalColors.COLOR_SCHEME.mDefaultColors
        colors.forEachIndexed { index, color ->
            if (index < defaults.size) defaults[index] = color
        }
        session.notifyScreenUpdate()
    }

    fun transcriptText(): String =
        emulator.screen.transcriptTextWithFullLinesJoined

    fun close() {
        // Set first so that the pump stops forwarding and feed stops queueing before the queue is
        // closed.
        closed = true
        // Unblocks the input pump's blocking read.
        session.mTerminalToProcessIOQueue.close()
        pending.clear()
    }
}
