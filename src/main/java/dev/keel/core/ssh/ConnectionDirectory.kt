/*
 * Abstracts the vault for connection code. resolveHost reads groups, identities, keys and snippets
 * through it, and the connect paths use it to store trusted host keys, passwords and passphrases
 * and to record a successful connection. Several members have defaults, so an implementation may
 * leave them out.
 */
package dev.keel.core.ssh

import dev.keel.core.model.Group
import dev.keel.core.model.Host
import dev.keel.core.model.Identity
import dev.keel.core.model.KnownHost
import dev.keel.core.model.PortForward
import dev.keel.core.model.Snippet
import dev.keel.core.model.SshKey

/**
 * The vault lookups and saves that connection resolution and the connect paths use.
 */
interface ConnectionDirectory {
    /** Known-host entries for an endpoint. */
    fun knownHosts(host: String, port: Int): List<KnownHost>

    /** Known-host entries for an endpoint, scoped to a vault.
     *  Defaults to the vault-blind [knownHosts]. */
    fun knownHostsFor(host: String, port: Int, vaultId: String?): List<KnownHost> =
        knownHosts(host, port)

    /**
     * All groups; resolveHost reads them once per resolution to merge inherited settings.
     */
    fun groups(): List<Group>
    /**
     * A null result makes resolveTarget throw HOST_NOT_FOUND for a saved target.
     */
    fun host(id: String): Host?
    fun identity(id: String): Identity?
    fun key(id: String): SshKey?

    /** Stores a trusted known-host entry. */
    suspend fun saveKnownHost(entry: KnownHost)

    /** Stores a password for the resolved target. */
    suspend fun savePassword(target: ResolvedTarget, password: String)

    /** Stores a passphrase for a key. */
    suspend fun savePassphrase(key: SshKey, passphrase: String)

    /** Port forward by id; null if none. */
    fun forward(id: String): PortForward? = null

    /**
     * Looks up a startup snippet; resolveHost drops the result when it is deleted or has a blank
     * script.
     */
    fun snippet(id: String): Snippet?

    /**
     * Called after a successful connect to a saved host. A no-op by default.
     */
    suspend fun markConnected(hostId: String) {}
}
