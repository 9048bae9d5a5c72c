/*
 * Finds attached USB serial adapters with the usb-serial-for-android prober, describes them for
 * display, gets the user's USB permission through a one-shot broadcast, and opens and configures a
 * port. The open path runs in a fixed order: find picks a driver from drivers(), requestPermission
 * suspends until the system answers the prompt, and the IO dispatcher then opens the connection,
 * applies SerialSettings and hands the port to UsbSerialTransport. Each failure along the way
 * becomes a KeelException with its own code and a user-facing message.
 */
package dev.keel.android.serial

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import dev.keel.core.KeelException
import dev.keel.core.model.SerialSettings
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * USB serial adapters via usb-serial-for-android.
 */
class UsbSerialManager(private val context: Context) {
    /**
     * Read from the context on every access rather than cached, so each call fetches the service
     * again.
     */
    private val usb: UsbManager get() = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /** Every USB serial adapter currently attached and recognised. */
    fun drivers(): List<UsbSerialDriver> =
        try {
            // Any probing exception yields an empty list, so callers see "no adapter" rather than
            // an error.
            UsbSerialProber.getDefaultProber().findAllDrivers(usb)
        } catch (_: Exception) {
            emptyList()
        }

    fun devices(): List<SerialDeviceInfo> =
        drivers().map { d ->
            val dev = d.device
            // Joins whichever of manufacturer and product names are non-null; if both are null or
            // blank, falls back to hex ids, for example vendor 6699 and product 15437 give "USB
            // serial 1a2b:3c4d".
            val label =
                listOfNotNull(dev.manufacturerName, dev.productName)
                    .joinToString(" ")
                    .ifBlank { "USB serial %04x:%04x".format(dev.vendorId, dev.productId) }
            SerialDeviceInfo(
                deviceName = dev.deviceName,
                vendorId = dev.vendorId,
                productId = dev.productId,
                label = label,
                driver = d.javaClass.simpleName.removeSuffix("SerialDriver"),
                ports = d.ports.size,
            )
        }

    /**
     * Operator may pin a specific adapter via settings.path as "usb:<vid>:<pid>";
     * anything else picks the first adapter found. Null when none is attached.
     */
    fun find(path: String?): UsbSerialDriver? {
        val all = drivers()
        // Uses find, not a full match, so the pattern may sit anywhere in the path;
        // "usb:1a2b:3c4d" gives vid 6699 and pid 15437.
        val pinned = path?.let { "usb:([0-9a-fA-F]{4}):([0-9a-fA-F]{4})".toRegex().find(it) }
        if (pinned != null) {
            val vid = pinned.groupValues[1].toInt(16)
            val pid = pinned.groupValues[2].toInt(16)
            // A pinned id that matches no attached adapter falls through to the first adapter
            // rather than failing.
            all.firstOrNull { it.device.vendorId == vid && it.device.productId == pid }?.let { return it }
        }
        return all.firstOrNull()
    }

    /**
     * Whether any attached USB device is currently granted. Deliberately
     * non-destructive: it inspects the grant set and never calls UsbManager.requestPermission,
     * so it never raises a prompt.
     */
    fun holdsDevicePermission(): Boolean =
        try {
            usb.deviceList.values.any { usb.hasPermission(it) }
        } catch (_: RuntimeException) {
            false
        }

    suspend fun requestPermission(device: UsbDevice): Boolean {
        if (usb.hasPermission(device)) return true
        // Registers the receiver and requests permission on the main thread, and the caller stays
        // suspended until the broadcast arrives or the coroutine is cancelled.
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont ->
                val action = "${context.packageName}.USB_PERMISSION"
                val receiver =
                    object : BroadcastReceiver() {
                        override fun onReceive(
                            c: Context,
                            intent: Intent,
                        ) {
                            // Ignores any other action delivered to this receiver.
                            if (intent.action == action) {
                                // Unregisters after the first reply so the receiver does not
                                // outlive the request; runCatching absorbs the error if
                                // cancellation already removed it.
                                runCatching { context.unregisterReceiver(this) }
                                // Skips resuming if the coroutine was cancelled while the dialog
                                // was open.
                                if (cont.isActive) {
                                    cont.resume(
                                        intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ||
                                            usb.hasPermission(device),
                                    )
                                }
                            }
                        }
                    }
                // Not exported, so only broadcasts from inside this app can reach the receiver.
                ContextCompat.registerReceiver(context, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
                // On API 31 and later the PendingIntent is mutable, so the system can add the
                // grant extra to the broadcast.
                val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                val pi = PendingIntent.getBroadcast(context, 0, Intent(action).setPackage(context.packageName), flags)
                usb.requestPermission(device, pi)
                cont.invokeOnCancellation { runCatching { context.unregisterReceiver(receiver) } }
            }
        }
    }

    suspend fun open(settings: SerialSettings): UsbSerialTransport {
        val driver =
            find(settings.path)
                ?: throw KeelException(
                    "SERIAL_NO_DEVICE",
                    "No USB serial adapter found. Connect the adapter (with an OTG cable if needed) and tap Retry.",
                )
        if (!requestPermission(driver.device)) {
            throw KeelException(
                "SERIAL_PERMISSION",
                "Keel was not allowed to use ${driver.device.productName ?: "the USB device"}. " +
                    "Tap Retry and choose Allow.",
            )
        }
        return withContext(Dispatchers.IO) {
            val conn =
                usb.openDevice(driver.device)
                    ?: throw KeelException(
                        "SERIAL_OPEN",
                        "The USB device could not be opened. Unplug it, plug it back in and tap Retry.",
                    )
            // Only the first port is used, even on multi-port adapters.
            val port = driver.ports.first()
            try {
                port.open(conn)
                // Unset settings default to 115200 baud and 8 data bits.
                val baud = settings.baudRate ?: 115200
                val data = settings.dataBits ?: 8
                val stop =
                    when (settings.stopBits) {
                        // Compares doubles exactly; any value other than 2.0 or 1.5, including
                        // null, means one stop bit.
                        2.0 -> UsbSerialPort.STOPBITS_2
                        1.5 -> UsbSerialPort.STOPBITS_1_5
                        else -> UsbSerialPort.STOPBITS_1
                    }
                val par =
                    when (settings.parity) {
                        "odd" -> UsbSerialPort.PARITY_ODD
                        "even" -> UsbSerialPort.PARITY_EVEN
                        "mark" -> UsbSerialPort.PARITY_MARK
                        "space" -> UsbSerialPort.PARITY_SPACE
                        else -> UsbSerialPort.PARITY_NONE
                    }
                port.setParameters(baud, data, stop, par)
                val flow =
                    when (settings.flowControl) {
                        "hardware" -> UsbSerialPort.FlowControl.RTS_CTS
                        "software" -> UsbSerialPort.FlowControl.XON_XOFF
                        else -> UsbSerialPort.FlowControl.NONE
                    }
                // A requested flow control that the port does not support is left unset without an
                // error.
                if (flow != UsbSerialPort.FlowControl.NONE && flow in port.supportedFlowControl) {
                    port.flowControl = flow
                }
                // Assert DTR/RTS; failures here are ignored.
                runCatching {
                    port.dtr = true
                    port.rts = true
                }
            } catch (e: Exception) {
                // Closes the half-opened port before wrapping the cause, so a later Retry can open
                // it again.
                runCatching { port.close() }
                throw KeelException(
                    "SERIAL_OPEN",
                    "Could not configure the serial port (${e.message ?: "unsupported settings"}). " +
                        "Check baud rate and parity in the host settings.",
                    e,
                )
            }
            // The transport takes ownership of the open port from here.
            UsbSerialTransport(port, settings)
        }
    }
}
