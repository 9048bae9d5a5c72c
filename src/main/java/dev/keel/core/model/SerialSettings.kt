/*
 * Holds serial-port connection options as one serializable value.
 */
package dev.keel.core.model

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent keys decode as null.
 */
@Serializable
data class SerialSettings(
    val path: String? = null,
    val baudRate: Int? = null,
    val dataBits: Int? = null,
    val stopBits: Double? = null,
    val parity: String? = null,
    val flowControl: String? = null,
    val localEcho: Boolean? = null,
    val newline: String? = null,
)
