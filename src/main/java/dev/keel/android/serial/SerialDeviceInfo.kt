/*
 * Holds one USB-serial device's Android node name, USB ids, label, driver and port count, and
 * derives its path from the ids.
 */
package dev.keel.android.serial

/**
 * Identity of a USB-serial device KEEL can talk to: how Android names the node, how USB identifies
 * the hardware, and how KEEL addresses the link. [path] (`usb:<vid>:<pid>`, four hex digits each)
 * is the human-readable handle built from the USB vendor and product ids.
 */
data class SerialDeviceInfo(
    val deviceName: String,
    val vendorId: Int,
    val productId: Int,
    val label: String,
    val driver: String,
    val ports: Int,
) {
    /**
     * Recomputed on each read as lowercase, zero-padded hex: vendorId 0x1A2B and productId 0x3C
     * give "usb:1a2b:003c", while ids above 0xFFFF print more than four digits.
     */
    val path: String get() = String.format("usb:%04x:%04x", vendorId, productId)
}
