/*
 * Denial error carrying the refused host, reported under the fixed code LOCAL_NETWORK_DENIED, with
 * a default message telling the user which setting to change.
 */
package dev.keel.core.net

import dev.keel.core.KeelException

/** A connect to a local-network address was denied. */
class LocalNetworkDeniedException(
    val host: String,
    message: String = defaultMessage(host),
    cause: Throwable? = null,
) : KeelException(CODE, message, cause) {
    companion object {
        const val CODE: String = "LOCAL_NETWORK_DENIED"

        fun defaultMessage(host: String): String =
            "Keel isn't allowed to reach $host on your local network. Allow Nearby devices for Keel in Settings, then try again."
    }
}
