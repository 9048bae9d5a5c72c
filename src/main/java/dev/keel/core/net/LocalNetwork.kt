/*
 * Decides whether a host string or address points at the local network, and whether a thrown error
 * looks like the platform refused such a connect. targetsLocalNetwork is the entry point: it tries
 * the mDNS name test, then literal parsing, then the injected resolver, and passes each address
 * through isLocal plus the caller's alsoLocal predicate. looksBlocked works separately, on
 * failures after a connect attempt. Nothing here keeps state.
 */
package dev.keel.core.net

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.SocketException

/**
 * Pure classification of addresses and connect errors for the local-network gate.
 *
 * JVM-pure (no platform APIs): the resolver is injected so the logic is unit-testable.
 */
internal object LocalNetwork {
    /**
     * True when the address counts as local: wildcard, link-local, site-local, multicast,
     * CGNAT v4, the `255.255.255.255` limited broadcast, and ULA v6. A loopback address is NOT local.
     */
    fun isLocal(a: InetAddress): Boolean {
        if (a.isLoopbackAddress) return false
        if (a.isAnyLocalAddress || a.isLinkLocalAddress || a.isSiteLocalAddress || a.isMulticastAddress) return true
        val b = a.address
        return when (a) {
            is Inet4Address -> {
                val b0 = b[0].toInt() and 0xFF
                val b1 = b[1].toInt() and 0xFF
                // 100.64.0.0/10 (RFC 6598 CGNAT) — not matched by isSiteLocalAddress.
                (b0 == 100 && b1 in 64..127) ||
                    // 255.255.255.255 is the limited broadcast address; treat it as local.
                    (b[0] == (-1).toByte() && b[1] == (-1).toByte() && b[2] == (-1).toByte() && b[3] == (-1).toByte())
            }
            is Inet6Address ->
                (b[0].toInt() and 0xFE) == 0xFC // fc00::/7 unique-local
            else -> false
        }
    }

    /** True for a `.local` mDNS hostname. */
    fun isMdnsName(host: String): Boolean {
        // Trimming the trailing dot lets "Printer.Local." match, while "notlocal" fails because
        // the suffix must include the dot.
        val h = host.trim().trimEnd('.').lowercase()
        return h == "local" || h.endsWith(".local")
    }

    /**
     * An IP literal (v4/v6). Strips IPv6 brackets; returns null for empty input, an IPv4 form with an
     * octet above 255, or input that is neither a dotted IPv4 form nor a colon-containing form made of
     * literal characters. An IPv4 literal is built from its bytes via `getByAddress`, so no lookup happens.
     */
    fun literal(host: String): InetAddress? {
        val h = host.trim().removePrefix("[").removeSuffix("]")
        if (h.isEmpty()) return null
        // Strict IPv4 fast path → construct from bytes so no hostname is resolved.
        val v4 = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""").matchEntire(h)
        if (v4 != null) {
            val octets = v4.groupValues.drop(1).map { it.toInt() }
            if (octets.all { it in 0..255 }) {
                return InetAddress.getByAddress(h, ByteArray(4) { octets[it].toByte() })
            }
            return null
        }
        // IPv6-looking input: only literal characters are handed to getByName; failures map to null.
        if (h.contains(':') && h.all { it.isLetterOrDigit() || it == ':' || it == '.' || it == '%' || it == '_' || it == '-' }) {
            // Zone-suffixed forms such as fe80::1%wlan0 pass the character filter; any exception
            // from getByName becomes null.
            return runCatching { InetAddress.getByName(h) }.getOrNull()
        }
        return null
    }

    /**
     * True if [host] may touch the local network — a `.local` hostname, a literal or resolved local
     * address, or a non-loopback address that [alsoLocal] accepts. `localhost` is never local. The
     * resolver is injected; a failure to resolve counts as no addresses.
     */
    fun targetsLocalNetwork(
        host: String,
        resolve: (String) -> List<InetAddress> = { InetAddress.getAllByName(it).toList() },
        alsoLocal: (InetAddress) -> Boolean = { false },
    ): Boolean {
        if (isMdnsName(host)) return true
        // A literal's answer is final and the resolver is never called; [::1] parses to loopback,
        // so the result is false.
        literal(host)?.let { return isLocal(it) || (!it.isLoopbackAddress && alsoLocal(it)) }
        // Reached only for non-literals, so localhost returns false without being resolved.
        if (host.equals("localhost", ignoreCase = true)) return false
        return runCatching { resolve(host) }.getOrNull().orEmpty()
            .any { isLocal(it) || (!it.isLoopbackAddress && alsoLocal(it)) }
    }

    /**
     * True if this throwable (or anything in its cause chain) matches the local-network-permission
     * failure: a `SocketException` whose message carries `EPERM` / `Operation not permitted` / `ECONNABORTED`.
     */
    fun looksBlocked(e: Throwable): Boolean =
        generateSequence(e) { it.cause }.any {
            // Follows causes until one is null; EPERM and ECONNABORTED match case-sensitively, the
            // phrase in any case, and a null message never matches.
            it is SocketException &&
                ((it.message ?: "").let { m ->
                    m.contains("EPERM", ignoreCase = false) ||
                        m.contains("Operation not permitted", ignoreCase = true) ||
                        m.contains("ECONNABORTED", ignoreCase = false)
                })
        }
}
