package dev.keel.core.model

import kotlinx.serialization.Serializable

/** Proxy configuration. */
@Serializable
data class ProxySettings(
    val type: ProxyType = ProxyType.NONE,
    val host: String? = null,
    val port: Int? = null,
    val username: String? = null,
    val password: String? = null,
    val command: String? = null,
)
