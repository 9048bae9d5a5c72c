/*
 * Stand-in for usb-serial-for-android, written for KEEL from its callers: a plain driver for
 * adapters of the USB communications class (CDC-ACM), which drives Android's own UsbManager and
 * UsbDeviceConnection API: class requests for the line settings and control lines, a bulk-out
 * transfer for writes and a queued bulk-in UsbRequest for reads.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import java.io.IOException
import java.nio.ByteBuffer

/** Drives a CDC-ACM adapter: one port over its data interface's bulk endpoints. */
class CdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(Port())

    private inner class Port : UsbSerialPort {
        private var connection: UsbDeviceConnection? = null
        private var control: UsbInterface? = null
        private var data: UsbInterface? = null
        private var readEndpoint: UsbEndpoint? = null
        private var writeEndpoint: UsbEndpoint? = null
        private var readRequest: UsbRequest? = null

        override val supportedFlowControl: Set<UsbSerialPort.FlowControl> = setOf(UsbSerialPort.FlowControl.NONE)

        override var flowControl: UsbSerialPort.FlowControl = UsbSerialPort.FlowControl.NONE
            set(value) {
                if (value !in supportedFlowControl) throw UnsupportedOperationException("flow control $value")
                field = value
            }

        override var dtr: Boolean = false
            set(value) {
                field = value
                setControlLines()
            }

        override var rts: Boolean = false
            set(value) {
                field = value
                setControlLines()
            }

        override fun open(connection: UsbDeviceConnection) {
            if (this.connection != null) throw IOException("Already open")
            val dataIf = dataInterface(device) ?: throw IOException("No serial data interface")
            val controlIf = (0 until device.interfaceCount).map { device.getInterface(it) }
                .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
            if (controlIf != null && !connection.claimInterface(controlIf, true)) {
                throw IOException("Could not claim the control interface")
            }
            if (!connection.claimInterface(dataIf, true)) throw IOException("Could not claim the data interface")
            val endpoints = (0 until dataIf.endpointCount).map { dataIf.getEndpoint(it) }
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            val read = endpoints.first { it.direction == UsbConstants.USB_DIR_IN }
            val request = UsbRequest()
            if (!request.initialize(connection, read)) throw IOException("Could not set up reading")
            this.connection = connection
            control = controlIf
            data = dataIf
            readEndpoint = read
            writeEndpoint = endpoints.first { it.direction == UsbConstants.USB_DIR_OUT }
            readRequest = request
        }

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            require(baudRate > 0) { "Invalid baud rate: $baudRate" }
            require(dataBits in 5..8) { "Invalid data bits: $dataBits" }
            val stop = when (stopBits) {
                UsbSerialPort.STOPBITS_1 -> 0
                UsbSerialPort.STOPBITS_1_5 -> 1
                UsbSerialPort.STOPBITS_2 -> 2
                else -> throw IllegalArgumentException("Invalid stop bits: $stopBits")
            }
            require(parity in UsbSerialPort.PARITY_NONE..UsbSerialPort.PARITY_SPACE) { "Invalid parity: $parity" }
            // SET_LINE_CODING: rate (little-endian), stop bits, parity, data bits.
            val coding = byteArrayOf(
                (baudRate and 0xff).toByte(), (baudRate shr 8 and 0xff).toByte(),
                (baudRate shr 16 and 0xff).toByte(), (baudRate shr 24 and 0xff).toByte(),
                stop.toByte(), parity.toByte(), dataBits.toByte(),
            )
            classRequest(SET_LINE_CODING, 0, coding)
        }

        private fun setControlLines() {
            if (connection == null) return
            classRequest(SET_CONTROL_LINE_STATE, (if (dtr) 1 else 0) or (if (rts) 2 else 0), null)
        }

        private fun classRequest(request: Int, value: Int, payload: ByteArray?) {
            val conn = connection ?: throw IOException("Not open")
            val index = (control ?: data)!!.id
            val n = conn.controlTransfer(REQUEST_TYPE_CLASS_OUT, request, value, index, payload, payload?.size ?: 0, 5000)
            if (n < 0) throw IOException("Control request $request failed")
        }

        override fun write(src: ByteArray, timeoutMs: Int) {
            val conn = connection ?: throw IOException("Not open")
            var offset = 0
            while (offset < src.size) {
                val n = conn.bulkTransfer(writeEndpoint, src, offset, src.size - offset, timeoutMs)
                if (n <= 0) throw IOException("Write failed after $offset of ${src.size} bytes")
                offset += n
            }
        }

        // Takes no timeout and always waits on a queued UsbRequest. The library's read(dest,
        // timeout) instead uses a timed bulk transfer when timeout is nonzero.
        override fun read(dest: ByteArray): Int {
            val conn = connection ?: throw IOException("Not open")
            val request = readRequest ?: throw IOException("Not open")
            // One packet at a time: a bulk-in request completes on a short packet.
            val size = readEndpoint!!.maxPacketSize.takeIf { it in 1..dest.size } ?: dest.size
            val buf = ByteBuffer.wrap(dest, 0, size)
            if (!request.queue(buf)) throw IOException("Reading failed (device closed or unplugged)")
            conn.requestWait() ?: throw IOException("Reading failed")
            return buf.position()
        }

        override fun close() {
            val conn = connection ?: throw IOException("Not open")
            connection = null
            readRequest?.let { runCatching { it.cancel() }; runCatching { it.close() } }
            readRequest = null
            data?.let { runCatching { conn.releaseInterface(it) } }
            control?.let { runCatching { conn.releaseInterface(it) } }
            conn.close()
        }
    }

    companion object {
        private const val REQUEST_TYPE_CLASS_OUT = 0x21
        private const val SET_LINE_CODING = 0x20
        private const val SET_CONTROL_LINE_STATE = 0x22

        /** The interface holding a bulk-in and a bulk-out endpoint, CDC data class first; null if none. */
        internal fun dataInterface(device: UsbDevice): UsbInterface? {
            val candidates = (0 until device.interfaceCount).map { device.getInterface(it) }.filter { i ->
                val bulk = (0 until i.endpointCount).map { i.getEndpoint(it) }
                    .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
                bulk.any { it.direction == UsbConstants.USB_DIR_IN } && bulk.any { it.direction == UsbConstants.USB_DIR_OUT }
            }
            return candidates.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA } ?: candidates.firstOrNull()
        }
    }
}
