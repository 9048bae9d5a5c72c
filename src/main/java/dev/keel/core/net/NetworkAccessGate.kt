/*
 * Policy point consulted before connecting or listening on a host and port; check signals denial
 * by throwing, and ALLOW never throws.
 */
package dev.keel.core.net

interface NetworkAccessGate {
    /** Policy hook; throws [LocalNetworkDeniedException] when access is denied. */
    @Throws(LocalNetworkDeniedException::class)
    suspend fun check(
        host: String,
        port: Int,
        interactive: Boolean,
        listen: Boolean,
    )

    /**
     * Defaults to false, and ALLOW keeps that default.
     */
    val restricted: Boolean get() = false

    companion object {
        val ALLOW: NetworkAccessGate = object : NetworkAccessGate {
            override suspend fun check(host: String, port: Int, interactive: Boolean, listen: Boolean) = Unit
        }
    }
}
