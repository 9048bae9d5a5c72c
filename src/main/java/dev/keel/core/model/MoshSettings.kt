/*
 * Serializable mosh options: the client program on this device and the server command run on the
 * host; both default to null when omitted.
 */
package dev.keel.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MoshSettings(
    val client: String? = null,
    val server: String? = null,
)
