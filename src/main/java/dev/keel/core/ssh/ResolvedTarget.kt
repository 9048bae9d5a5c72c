/*
 * Holds a stored host with its protocol settings and credentials already resolved, and derives
 * display strings from them. isFtp picks the default port, and where shows the port only when it
 * differs from that default. Any protocol other than a known FTP, including one this build doesn't
 * know, gets 22 as its default.
 */
package dev.keel.core.ssh

import dev.keel.core.model.Host
import dev.keel.core.model.Identity
import dev.keel.core.model.Protocol
import dev.keel.core.model.ResolvedSettings
import dev.keel.core.model.Snippet
import dev.keel.core.model.SshKey
import dev.keel.core.model.SshSettings
import dev.keel.core.model.ftpDefaultPort

/**
 * A stored [Host] with every identity reference resolved down to plain values:
 * the effective username, optional password, identity and key.
 */
data class ResolvedTarget(
    val hostId: String?,
    val host: Host,
    /** Effective protocol + per-protocol settings.
     *  [ResolvedSettings.unknownProtocol] is non-null when the host names a
     *  protocol this build doesn't have. */
    val settings: ResolvedSettings,
    val label: String,
    val address: String,
    val port: Int,
    val username: String?,
    val usernameSource: UsernameSource,
    val password: String?,
    val identity: Identity?,
    val key: SshKey?,           // the private key, if any
    val startupSnippet: Snippet?,
) {
    /** The SSH-layer settings — delegates to [settings]. */
    val ssh: SshSettings get() = settings.ssh

    /** FTP/FTPS — requires a null [ResolvedSettings.unknownProtocol]. */
    val isFtp: Boolean get() = settings.unknownProtocol == null
            && settings.protocol == Protocol.FTP

    /**
     * For example, an SSH host on port 22 shows as just the address, while the same host on port
     * 2222 shows as "address:2222".
     */
    private val defaultPort: Int
        get() = if (isFtp) ftpDefaultPort(settings.ftpSecurity) else 22

    /** host:port, omitting the port when it equals the protocol default. */
    val where: String
        get() = if (port == defaultPort) address else "$address:$port"

    /** user@host. */
    val who: String get() = "${username ?: "?"}@$address"
}
