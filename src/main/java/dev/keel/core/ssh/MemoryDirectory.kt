/*
 * Keeps hosts, groups, identities, keys, snippets, forwards and known-host entries in mutable maps
 * and a list. Lookups read straight from these collections, and saves change them in place. The
 * maps default to ConcurrentHashMap and the known-host list to a synchronized list, but callers
 * may pass their own collections, and thread safety then depends on those. Known-host reads and
 * writes lock the list, so filtering and the replace-then-add step each run as one unit.
 */
package dev.keel.core.ssh

import dev.keel.core.keys.KnownHosts
import dev.keel.core.model.Group
import dev.keel.core.model.Host
import dev.keel.core.model.Identity
import dev.keel.core.model.KnownHost
import dev.keel.core.model.PortForward
import dev.keel.core.model.Snippet
import dev.keel.core.model.SshKey
import dev.keel.core.model.SshSettings

import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** A thread-safe in-memory [ConnectionDirectory]. */
open class MemoryDirectory(
    val hosts: MutableMap<String, Host> = ConcurrentHashMap(),
    val groupMap: MutableMap<String, Group> = ConcurrentHashMap(),
    val identities: MutableMap<String, Identity> = ConcurrentHashMap(),
    val keys: MutableMap<String, SshKey> = ConcurrentHashMap(),
    val snippets: MutableMap<String, Snippet> = ConcurrentHashMap(),
    val forwards: MutableMap<String, PortForward> = ConcurrentHashMap(),
    val known: MutableList<KnownHost> = Collections.synchronizedList(mutableListOf()),
) : ConnectionDirectory {
    override fun host(id: String): Host? = hosts[id]
    /**
     * Returns a snapshot copy of the map's values, so later changes to the map do not show in the
     * list.
     */
    override fun groups(): List<Group> = groupMap.values.toList()
    override fun identity(id: String): Identity? = identities[id]
    override fun key(id: String): SshKey? = keys[id]
    override fun snippet(id: String): Snippet? = snippets[id]
    override fun forward(id: String): PortForward? = forwards[id]
    /**
     * Filters while holding the list's own lock, because iterating a synchronized list is not
     * synchronized by itself; KnownHosts.matches decides which entries match.
     */
    override fun knownHosts(host: String, port: Int): List<KnownHost> =
        synchronized(known) { known.filter { KnownHosts.matches(it, host, port) } }
    override suspend fun saveKnownHost(entry: KnownHost) {
        synchronized(known) {
            // An entry with a non-empty id replaces any stored entry with that id; an empty id
            // never matches, so such an entry is always added as new.
            known.removeAll { it.id.isNotEmpty() && it.id == entry.id }
            // An empty id is given a random UUID, so every stored entry ends up with a non-empty
            // id.
            known.add(entry.copy(id = entry.id.ifEmpty { UUID.randomUUID().toString() }))
        }
    }
    override suspend fun savePassphrase(key: SshKey, passphrase: String) {
        // Only updates a key already stored under key.id, copying the stored key rather than the
        // argument; an unknown key is ignored.
        keys[key.id]?.let { keys[key.id] = it.copy(passphrase = passphrase) }
    }
    override suspend fun savePassword(target: ResolvedTarget, password: String) {
        // A target without a hostId, or one whose host is not stored, is ignored.
        val id = target.hostId ?: return
        val host = hosts[id] ?: return
        // A host with no ssh settings gets default SshSettings before the password is set.
        hosts[id] = host.copy(ssh = (host.ssh ?: SshSettings()).copy(password = password))
    }
}
