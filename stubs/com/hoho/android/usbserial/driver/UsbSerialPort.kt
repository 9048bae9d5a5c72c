/*
 * Stand-in for usb-serial-for-android, written for KEEL from its callers (UsbSerialManager,
 * UsbSerialTransport): one serial port of an adapter, with its line settings and control lines.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import java.io.IOException

/** A serial port on a USB adapter, opened over a [UsbDeviceConnection]. */
interface UsbSerialPort {
    /** Flow control a port can be set to. */
    enum class FlowControl { NONE, RTS_CTS, XON_XOFF }

    /** Flow control modes this port supports; always holds [FlowControl.NONE]. */
    val supportedFlowControl: Set<FlowControl>

    /** The current flow control; setting one outside [supportedFlowControl] throws. */
    var flowControl: FlowControl

    /** Data Terminal Ready line. */
    var dtr: Boolean

    /** Request To Send line. */
    var rts: Boolean

    /** Claims the port's interfaces on [connection]; the port owns the connection until [close]. */
    @Throws(IOException::class)
    fun open(connection: UsbDeviceConnection)

    /** Sets the line: [baudRate], [dataBits] (5–8), [stopBits] (STOPBITS_*) and [parity] (PARITY_*). */
    @Throws(IOException::class)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    /** Writes all of [src], blocking up to [timeoutMs] (0 waits without limit). */
    @Throws(IOException::class)
    fun write(src: ByteArray, timeoutMs: Int)

    /** Reads what has arrived into [dest], blocking until some does; the count read. */
    @Throws(IOException::class)
    fun read(dest: ByteArray): Int

    /** Releases the interfaces and closes the connection. */
    @Throws(IOException::class)
    fun close()

    companion object {
        const val STOPBITS_1 = 1
        const val STOPBITS_1_5 = 3
        const val STOPBITS_2 = 2
        const val PARITY_NONE = 0
        const val PARITY_ODD = 1
        const val PARITY_EVEN = 2
        const val PARITY_MARK = 3
        const val PARITY_SPACE = 4
    }
}
