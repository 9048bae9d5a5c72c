/*
 * Device stand-ins for USB serial tests: Robolectric's UsbManager and UsbDeviceConnection shadows,
 * extended to keep the connection the app opened (whose shadow holds the adapter's end of the data
 * pipes) and the line settings (CDC SET_LINE_CODING) the app sent to the adapter.
 */
package dev.keel.android.device

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import java.util.Collections
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

/** Keeps the last connection opened through UsbManager. */
@Implements(UsbManager::class)
class StandInUsbManager : ShadowUsbManager() {
    @Implementation
    public override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
        super.openDevice(device).also { opened = it }

    companion object {
        /** The connection the app opened last. */
        @Volatile var opened: UsbDeviceConnection? = null
    }
}

/** Records each CDC SET_LINE_CODING payload: baud (LE), stop bits, parity, data bits. */
@Implements(UsbDeviceConnection::class)
class StandInUsbConnection : ShadowUsbDeviceConnection() {
    @Implementation
    public override fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int,
    ): Int {
        if (request == 0x20 && buffer != null) lineCodings += buffer.copyOf(length).toList()
        return super.controlTransfer(requestType, request, value, index, buffer, length, timeout)
    }

    companion object {
        /** Every line coding sent, oldest first. */
        val lineCodings: MutableList<List<Byte>> = Collections.synchronizedList(mutableListOf())
    }
}
