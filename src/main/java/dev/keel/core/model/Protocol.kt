/*
 * Lists connection protocols, serialized under lowercase wire names.
 */
package dev.keel.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Connection protocol. */
@Serializable
enum class Protocol {
    @SerialName("ssh") SSH,
    @SerialName("mosh") MOSH,
    @SerialName("telnet") TELNET,
    @SerialName("serial") SERIAL,
    @SerialName("local") LOCAL,
    @SerialName("ftp") FTP,
    ;

    companion object {
        /**
         * Mirrors the SerialName values by hand; a new constant needs its name added here too.
         */
        val WIRE = setOf("ssh", "mosh", "telnet", "serial", "local", "ftp")
    }
}
