/*
 * Stand-in for the Termux terminal library, written for KEEL from its callers (RemoteTerminalBridge):
 * the queue of bytes a terminal session writes toward the remote side.
 */
package com.termux.terminal

/**
 * A growable byte queue for one writer side and one blocking reader. [close] wakes the reader,
 * which then gets -1 once the queue is drained.
 */
class ByteQueue(initialCapacity: Int) {
    private val lock = Object()
    private var buffer = ByteArray(initialCapacity.coerceAtLeast(16))
    private var head = 0
    private var size = 0
    private var open = true

    /** Appends [len] bytes of [data] from [offset]; false when the queue is closed. */
    fun write(data: ByteArray, offset: Int, len: Int): Boolean = synchronized(lock) {
        if (!open) return false
        if (size + len > buffer.size) {
            var capacity = buffer.size
            while (capacity < size + len) capacity *= 2
            val grown = ByteArray(capacity)
            for (i in 0 until size) grown[i] = buffer[(head + i) % buffer.size]
            buffer = grown
            head = 0
        }
        for (i in 0 until len) buffer[(head + size + i) % buffer.size] = data[offset + i]
        size += len
        lock.notifyAll()
        true
    }

    /**
     * Moves up to `buf.size` bytes into [buf] and returns how many. With [block] it waits for
     * input; it returns -1 once the queue is closed and empty, and 0 when not blocking and empty.
     */
    fun read(buf: ByteArray, block: Boolean): Int = synchronized(lock) {
        while (size == 0) {
            if (!open) return -1
            if (!block) return 0
            try {
                lock.wait()
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return -1
            }
        }
        val n = minOf(size, buf.size)
        for (i in 0 until n) buf[i] = buffer[(head + i) % buffer.size]
        head = (head + n) % buffer.size
        size -= n
        n
    }

    /** Closes the queue and wakes a blocked reader; later writes are refused. */
    fun close() = synchronized(lock) {
        open = false
        lock.notifyAll()
    }
}
