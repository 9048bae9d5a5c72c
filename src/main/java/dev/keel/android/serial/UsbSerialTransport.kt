/*
 * Adapts a USB serial port to the terminal transport. A background reader pushes each inbound
 * chunk into a bounded channel, and that channel backs the output flow. Writes go straight to the
 * port on the IO dispatcher. Status starts as Connected and moves to Failed on a read or write
 * error, or to Closed on close. The reader starts in the constructor, so bytes can flow as soon as
 * the object exists.
 */
package dev.keel.android.serial

import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.util.SerialInputOutputManager
import dev.keel.core.KeelException
import dev.keel.core.model.SerialSettings
import dev.keel.core.terminal.SessionStatus
import dev.keel.core.terminal.TerminalTransport
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * [TerminalTransport] over a USB serial port. A [SerialInputOutputManager]
 * reads inbound bytes and forwards them to [output]; [write] writes the port
 * directly. Newline translation and local echo are applied per
 * [SerialSettings].
 */
class UsbSerialTransport(
    private val port: UsbSerialPort,
    private val settings: SerialSettings,
) : TerminalTransport {

    private val _status = MutableStateFlow<SessionStatus>(SessionStatus.Connected)
    override val status: StateFlow<SessionStatus> = _status.asStateFlow()

    /**
     * The channel holds up to 512 chunks, and trySend drops a chunk instead of suspending when the
     * channel is full.
     */
    private val channel = Channel<ByteArray>(capacity = 512)
    override val output: Flow<ByteArray> = channel.receiveAsFlow()

    private val io = SerialInputOutputManager(
        port,
        object : SerialInputOutputManager.Listener {
            override fun onNewData(data: ByteArray) {
                // The array is copied so that the queued chunk never shares the buffer handed to
                // the listener.
                channel.trySend(data.copyOf())
            }

            override fun onRunError(e: Exception) {
                // Once close has set Closed, a later read error leaves the status as Closed rather
                // than reporting Failed.
                if (_status.value is SessionStatus.Closed) return
                _status.value = SessionStatus.Failed(
                    KeelException("SERIAL_LOST", "The USB serial device stopped responding or was unplugged. Reconnect it and tap Retry.", e),
                )
                channel.close()
            }
        },
    )

    init {
        io.start()
    }

    override suspend fun write(bytes: ByteArray) {
        val out = translateNewlines(bytes)
        // The echo carries the translated bytes and is queued before the port write, so it shows
        // even if that write fails.
        if (settings.localEcho == true) channel.trySend(out.copyOf())
        withContext(Dispatchers.IO) {
            try {
                // The timeout is 2000 ms. A failure here sets Failed but, unlike a read error,
                // does not close the channel.
                port.write(out, 2000)
            } catch (e: Exception) {
                _status.value = SessionStatus.Failed(
                    KeelException("SERIAL_LOST", "Writing to the USB serial device failed. Reconnect it and tap Retry.", e),
                )
            }
        }
    }

    private fun translateNewlines(bytes: ByteArray): ByteArray {
        val target = when (settings.newline) {
            "lf" -> byteArrayOf(0x0A)
            "crlf" -> byteArrayOf(0x0D, 0x0A)
            else -> return bytes
        }
        var hasCr = false
        // Input with no CR is returned as the same array without copying.
        for (b in bytes) if (b == 0x0D.toByte()) {
            hasCr = true; break
        }
        if (!hasCr) return bytes
        val baos = ByteArrayOutputStream(bytes.size + 4)
        for (b in bytes) {
            // Each CR becomes the target, so with crlf "a\rb" becomes a CR LF b and "\r\n" becomes
            // CR LF LF. Any newline setting other than lf or crlf returns the input unchanged.
            if (b == 0x0D.toByte()) baos.write(target) else baos.write(b.toInt())
        }
        return baos.toByteArray()
    }

    override suspend fun resize(cols: Int, rows: Int) {
        /* serial has no window size */
    }

    override suspend fun close() {
        // Closed is set before stopping the reader, so the listener's guard sees it.
        _status.value = SessionStatus.Closed(null)
        withContext(Dispatchers.IO) {
            runCatching { io.stop() }
            runCatching { port.close() }
        }
        // Closing the channel completes the output flow for its collector.
        channel.close()
    }
}
