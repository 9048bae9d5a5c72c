/*
 * Serializable telnet options; port, username and password default to null when omitted.
 */
package dev.keel.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TelnetSettings(
    val port: Int? = null,
    val username: String? = null,
    val password: String? = null,
)
