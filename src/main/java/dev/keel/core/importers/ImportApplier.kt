/*
 * Writes a confirmed ImportPreview into one vault. The preview's temporary ids are replaced by
 * vault ids: a record the vault already holds (same group name under the same parent, same key
 * fingerprint, same identity, same host, same forward on that host) is skipped and the records
 * pointing at it are pointed at the stored one; a record failing field validation is left out,
 * and references to it are dropped. Everything else is written in one IMPORT change.
 */
package dev.keel.core.importers

import dev.keel.core.VaultLockedException
import dev.keel.core.model.EntityCodec
import dev.keel.core.model.FieldValidation
import dev.keel.core.model.Host
import dev.keel.core.model.PortForward
import dev.keel.core.model.SshSettings
import dev.keel.core.model.VaultEntity
import dev.keel.core.vault.ChangeSource
import dev.keel.core.vault.VaultStore
import java.util.UUID

/** Applies an [ImportPreview] to a [VaultStore]. */
object ImportApplier {

    /**
     * Write [p] into vault [parent]; the preview's top-level groups and ungrouped hosts are filed
     * under [groupId] when it is given. Returns how many records were created, skipped as already
     * stored, and left out as invalid. Throws [VaultLockedException] when the vault is locked.
     */
    @Throws(VaultLockedException::class)
    suspend fun apply(store: VaultStore, p: ImportPreview, parent: String, groupId: String?): ImportResult {
        if (!store.isUnlocked()) throw VaultLockedException()
        fun <T : VaultEntity> live(all: List<T>) = all.filter { it.vaultId == parent && it.deleted != true }
        fun valid(e: VaultEntity) = FieldValidation.entityProblem(EntityCodec.encode(e)) == null
        fun fresh() = UUID.randomUUID().toString()

        // Preview id → vault id, for every record that will exist after the import.
        val ids = HashMap<String, String>()
        // Preview ids of the records to write.
        val created = HashSet<String>()
        var skipped = 0
        var invalid = 0

        /** Reuse [existing] when there is one, else take a fresh id if [e] is valid. */
        fun assign(e: VaultEntity, existing: String?) {
            when {
                existing != null -> { ids[e.id] = existing; skipped++ }
                valid(e) -> { ids[e.id] = fresh(); created += e.id }
                else -> invalid++
            }
        }

        // Parents come before their children in the preview, so a parent's id is known first.
        val storedGroups = live(store.groups())
        for (g in p.groups) {
            val parentId = g.parentId?.let(ids::get) ?: groupId
            assign(g, storedGroups.firstOrNull { it.name == g.name && it.parentId == parentId }?.id)
        }
        val storedKeys = live(store.keys())
        for (k in p.keys) assign(k, storedKeys.firstOrNull { it.fingerprint == k.fingerprint }?.id)
        val storedIdentities = live(store.identities())
        for (i in p.identities) {
            assign(i, storedIdentities.firstOrNull { it.label == i.label && it.username == i.username }?.id)
        }
        fun hostKey(h: Host) = listOf(h.label, h.address, h.protocol, h.ssh?.port, h.ssh?.username)
        val storedHosts = live(store.hosts())
        for (h in p.hosts) assign(h, storedHosts.firstOrNull { hostKey(it) == hostKey(h) }?.id)

        // References follow the id map; one to a record left out is dropped.
        fun ssh(s: SshSettings?) = s?.copy(
            keyId = s.keyId?.let(ids::get),
            identityId = s.identityId?.let(ids::get),
            jumpHostIds = s.jumpHostIds?.mapNotNull(ids::get)?.ifEmpty { null },
        )
        val out = mutableListOf<VaultEntity>()
        for (g in p.groups) if (g.id in created) {
            out += g.copy(
                id = ids.getValue(g.id), vaultId = parent,
                parentId = g.parentId?.let(ids::get) ?: groupId, ssh = ssh(g.ssh),
            )
        }
        for (k in p.keys) if (k.id in created) out += k.copy(id = ids.getValue(k.id), vaultId = parent)
        for (i in p.identities) if (i.id in created) {
            out += i.copy(id = ids.getValue(i.id), vaultId = parent, keyId = i.keyId?.let(ids::get))
        }
        for (h in p.hosts) if (h.id in created) {
            out += h.copy(
                id = ids.getValue(h.id), vaultId = parent,
                groupId = h.groupId?.let(ids::get) ?: groupId, ssh = ssh(h.ssh),
            )
        }
        val storedForwards = live(store.forwards())
        for (f in p.forwards) {
            val hostId = ids[f.hostId]
            val fwd = f.copy(id = fresh(), vaultId = parent, hostId = hostId.orEmpty())
            fun same(o: PortForward) =
                o.hostId == hostId && o.type == f.type && o.bindPort == f.bindPort &&
                    o.destHost == f.destHost && o.destPort == f.destPort
            when {
                hostId == null || !valid(fwd) -> invalid++
                storedForwards.any(::same) -> skipped++
                else -> out += fwd
            }
        }
        if (out.isNotEmpty()) store.upsertAll(out, ChangeSource.IMPORT)
        return ImportResult(created = out.size, skipped = skipped, invalid = invalid)
    }
}
