/*
 * Stand-in for usb-serial-for-android, written for KEEL from its callers (UsbSerialTransport): a
 * background reader that hands each chunk read from a port to a listener.
 */
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort

/** Reads [port] on its own thread from [start] until [stop] or a read error. */
class SerialInputOutputManager(
    private val port: UsbSerialPort,
    private val listener: Listener,
) {
    /** Receives what the reader reads. */
    interface Listener {
        /** A chunk that arrived from the port. */
        fun onNewData(data: ByteArray)

        /** The reader stopped on [e] (a read failure, or the adapter was unplugged). */
        fun onRunError(e: Exception)
    }

    @Volatile private var running = false
    private var thread: Thread? = null

    /** Starts the reader thread. */
    @Synchronized
    fun start() {
        check(thread == null) { "already started" }
        running = true
        thread = Thread({ run() }, "usb-serial-reader").apply {
            isDaemon = true
            start()
        }
    }

    /** Asks the reader to end; it ends once the pending read returns (closing the port ends it). */
    fun stop() {
        running = false
    }

    private fun run() {
        val buffer = ByteArray(4096)
        try {
            while (running) {
                val n = port.read(buffer)
                if (n > 0 && running) listener.onNewData(buffer.copyOf(n))
            }
        } catch (e: Exception) {
            // A read that fails because stop() was asked (the port closed under it) is no error.
            if (running) listener.onRunError(e)
        } finally {
            running = false
        }
    }
}
