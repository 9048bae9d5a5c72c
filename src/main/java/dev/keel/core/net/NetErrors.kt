/*
 * Builds user-facing strings for common connect failures, each naming the host and, where it
 * matters, the port; these functions only format text and keep no state.
 */
package dev.keel.core.net

/**
 * User-facing network-error phrasing.
 */
internal object NetErrors {
    /**
     * what is a caller-supplied name of the expected service, inserted verbatim into the hint.
     */
    fun refused(host: String, port: Int, what: String) =
        "Connection refused by $host:$port. Check that $what is running on port $port."

    fun cantResolve(host: String) =
        "Can't resolve host name \"$host\". Check the address and your network connection."

    fun timedOut(host: String, port: Int) =
        "Timed out connecting to $host:$port. The host may be down or a firewall is blocking port $port."

    fun unreachable(host: String) =
        "Host $host is unreachable from this network. Check your network (VPN, Wi-Fi) and the address."

    fun readyTimeout(host: String, port: Int, seconds: Long) =
        "Timed out connecting to $host:$port after ${seconds}s. Check the address and that the server is reachable."
}
