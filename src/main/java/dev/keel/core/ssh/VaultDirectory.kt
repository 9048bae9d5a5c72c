/*
 * Adapts a VaultStore to ConnectionDirectory. Lookups fetch an entity by id and keep it only if it
 * has the expected type, and a KeelException becomes null or an empty list. The suspend save
 * methods write back through store.upsert without that guard. When saving a password, the identity
 * or the host is chosen as its owner, and key and connection updates re-read the stored entity
 * first.
 */
package dev.keel.core.ssh

import dev.keel.core.KeelException
import dev.keel.core.model.Group
import dev.keel.core.model.Host
import dev.keel.core.model.Identity
import dev.keel.core.model.KnownHost
import dev.keel.core.model.PortForward
import dev.keel.core.model.Snippet
import dev.keel.core.model.SshKey
import dev.keel.core.model.SshSettings
import dev.keel.core.model.VaultEntity
import dev.keel.core.vault.VaultStore

/**
 * [ConnectionDirectory] over a [VaultStore].
 *
 * Hosts, identities, keys and known hosts are both read and written via the store. [markConnected] stamps the
 * stored host's [Host.lastConnectedAt] with the time from [clock].
 */
class VaultDirectory(
    val store: VaultStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : ConnectionDirectory {

    // Lookups that fail with a KeelException yield null instead.
    private fun <T> safe(f: () -> T?): T? = try { f() } catch (_: KeelException) { null }

    // An entity of some other type stored under this id also yields null, because of the as? cast.
    override fun host(id: String): Host? = safe { store.get(id) as? Host }
    override fun groups(): List<Group> = safe { store.groups() }.orEmpty()
    override fun identity(id: String): Identity? = safe { store.get(id) as? Identity }
    override fun key(id: String): SshKey? = safe { store.get(id) as? SshKey }
    override fun snippet(id: String): Snippet? = safe { store.get(id) as? Snippet }
    override fun forward(id: String): PortForward? = safe { store.get(id) as? PortForward }
    override fun knownHosts(host: String, port: Int): List<KnownHost> = safe { store.findKnownHosts(host, port) }.orEmpty()
    override fun knownHostsFor(host: String, port: Int, vaultId: String?): List<KnownHost> =
        safe { store.findKnownHosts(host, port, vaultId) }.orEmpty()

    // This is not wrapped in safe, so store failures reach the caller.
    override suspend fun saveKnownHost(entry: KnownHost) {
        store.upsert(entry)
    }

    override suspend fun savePassword(target: ResolvedTarget, password: String) {
        val identity = target.identity
        // If neither branch matches (no identity-sourced username and no hostId), nothing is
        // written.
        when {
            // The username came from an identity, so the password is stored on that identity.
            identity != null && target.usernameSource == UsernameSource.IDENTITY -> {
                store.upsert(identity.copy(password = password))
            }
            target.hostId != null -> {
                // Prefer the stored host, fall back to the in-memory one; a missing SshSettings starts from defaults.
                val stored = store.get(target.hostId) as? Host
                val h = stored ?: target.host
                // For example, a host whose ssh is null is saved with a default SshSettings that
                // carries only the new password.
                val s = h.ssh ?: SshSettings()
                store.upsert(h.copy(ssh = s.copy(password = password)))
            }
        }
    }

    override suspend fun savePassphrase(key: SshKey, passphrase: String) {
        // A key not already in the store is skipped, and the passphrase goes onto the stored copy,
        // not the argument.
        val stored = store.get(key.id) as? SshKey ?: return
        store.upsert(stored.copy(passphrase = passphrase))
    }

    // An absent or non-Host id is a no-op, and runCatching swallows any exception, not only
    // KeelException.
    override suspend fun markConnected(hostId: String) {
        // Read the stored host by id, stamp lastConnectedAt, upsert; failures are ignored.
        runCatching { (store.get(hostId) as? Host)?.let { store.upsert(it.copy(lastConnectedAt = clock())) } }
    }
}
