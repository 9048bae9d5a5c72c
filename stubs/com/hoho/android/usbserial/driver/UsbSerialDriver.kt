/*
 * Stand-in for usb-serial-for-android, written for KEEL from its callers (UsbSerialManager): a
 * driver for one attached USB serial adapter.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

/** One recognised USB serial adapter and its serial ports. */
interface UsbSerialDriver {
    /** The USB device this driver drives. */
    val device: UsbDevice

    /** The adapter's serial ports; single-port adapters have one. */
    val ports: List<UsbSerialPort>
}
