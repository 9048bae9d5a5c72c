/*
 * Stand-in for usb-serial-for-android, written for KEEL from its callers (UsbSerialManager): finds
 * the attached adapters a driver here can drive.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/** Matches attached USB devices to serial drivers. */
class UsbSerialProber {
    /** A driver for every attached device this prober recognises, in the manager's order. */
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.mapNotNull { probeDevice(it) }

    /** A driver for [device], or null when it has no serial data interface. */
    fun probeDevice(device: UsbDevice): UsbSerialDriver? =
        if (CdcAcmSerialDriver.dataInterface(device) != null) CdcAcmSerialDriver(device) else null

    companion object {
        /** The prober for the drivers built in here (CDC-ACM class adapters). */
        @JvmStatic
        fun getDefaultProber(): UsbSerialProber = UsbSerialProber()
    }
}
