/*
 * Lists proxy kinds, each serialized under its lowercase SerialName; NONE is the ProxySettings
 * default type.
 */
package dev.keel.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Proxy types. */
@Serializable
enum class ProxyType {
    @SerialName("none") NONE,
    @SerialName("socks5") SOCKS5,
    @SerialName("socks4") SOCKS4,
    @SerialName("http") HTTP,
    @SerialName("command") COMMAND,
}
