/*
 * Describes a forward to run: its type, its bind endpoint and an optional destination, with a
 * one-line summary for display and a builder that maps a stored PortForward onto it.
 */
package dev.keel.core.forward

import dev.keel.core.model.ForwardType
import dev.keel.core.model.PortForward

/** The desired shape of a forward. */
data class ForwardSpec(
    val type: ForwardType,
    val bindAddress: String = "127.0.0.1",
    val bindPort: Int,
    val destHost: String? = null,
    val destPort: Int? = null,
) {
    val summary: String
        get() = when (type) {
            ForwardType.LOCAL -> "$bindAddress:$bindPort → $destHost:$destPort"
            ForwardType.DYNAMIC -> "SOCKS $bindAddress:$bindPort"
            ForwardType.REMOTE -> "server $bindAddress:$bindPort → $destHost:$destPort"
        }

    companion object {
        /**
         * An empty stored bind address falls back to loopback, the same as the constructor
         * default.
         */
        fun of(f: PortForward) = ForwardSpec(
            type = f.type,
            bindAddress = f.bindAddress.ifEmpty { "127.0.0.1" },
            bindPort = f.bindPort,
            destHost = f.destHost,
            destPort = f.destPort,
        )
    }
}
