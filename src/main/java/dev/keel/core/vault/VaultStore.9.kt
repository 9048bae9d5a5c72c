/*
 * VaultStore keeps one unlocked session in memory and changes it only through transactions: each
 * write runs a block against a Tx that works on copies of the session's maps. Tx edits records
 * with put, finds live ones with liveRaw and gives new timestamps with stamp, so a changed record
 * always gets a newer updatedAt than the one it replaces. Touched vaults are collected in dirty,
 * and meta body changes are flagged with metaDirty. Moves leave tombstones behind, and sync
 * replacements drop records at or below their vault's purge horizons. The typed readers filter
 * all() by class.
 */
package dev.keel.core.vault

import dev.keel.core.KeelException
import dev.keel.core.model.EntityCodec
import dev.keel.core.model.Group
import dev.keel.core.model.Host
import dev.keel.core.model.Identity
import dev.keel.core.model.KnownHost
import dev.keel.core.model.PortForward
import dev.keel.core.model.Snippet
import dev.keel.core.model.SshKey
import dev.keel.core.model.SyncConfig
import dev.keel.core.model.VaultType
import dev.keel.core.model.Workspace
import dev.keel.core.sync.Merge
import dev.keel.core.sync.SyncEngine
import kotlinx.serialization.json.JsonObject
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * Holds the vaults: a meta body (the vault list and sync state) and one entity map per vault.
 * Each vault's data is bound to its id through [dataAad] (`keel/data/v1/<vaultId>`).
 */
class VaultStore(
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** What an unlock session holds in memory. */
    private class Open(
        val dek: ByteArray,
        val body: MetaBody,
        val data: Map<String, Map<String, JsonObject>>,
        val index: Map<String, String>,     // id -> vaultId
        val purged: Map<String, Map<String, Long>>, // vaultId -> tombstone-purge horizons
    )

    /**
     * Null means the store is locked. The field is volatile, so a session swapped in on one thread
     * is visible to readers and to setSyncState's check on other threads.
     */
    @Volatile private var open: Open? = null

    /**
     * Moves [ids] into [toVaultId]. Port forwards whose host is moved go along with it. Each moved
     * record leaves a tombstone in its old vault.
     */
    suspend fun moveEntities(ids: Collection<String>, toVaultId: String) {
        transact(ChangeSource.LOCAL) {
            if (!data.containsKey(toVaultId)) throw KeelException("NO_VAULT", "That vault does not exist.")
            // The set removes duplicate ids and keeps the caller's order. The loop then adds every
            // port forward whose hostId is already in the set.
            val moving = LinkedHashSet(ids)
            for ((vaultId, json) in liveRecords()) {
                val entity = EntityCodec.decode(json, vaultId)
                if (entity is PortForward && moving.contains(entity.hostId)) moving.add(entity.id)
            }
            for (id in moving) {
                // Ids that are missing or already tombstoned are skipped without error. So are
                // records that already sit in the target vault.
                val (fromVaultId, json) = liveRaw(id) ?: continue
                if (fromVaultId == toVaultId) continue
                val entity = EntityCodec.decode(json, fromVaultId) ?: continue
                // For example, with now at 1000 and a stored updatedAt of 1500, the stamp is 1501.
                // The tombstone therefore outranks the record it replaces.
                val stamp = stamp(EntityCodec.updatedAt(json))
                // Worked case: a stamp of 1000 and a target tombstone at 2000 give the moved
                // record updatedAt 2001.
                val existing = data[toVaultId]?.get(id)
                // The tombstone goes in first. Put removes the index entry because it still points
                // at fromVaultId, and the later put to the target sets it again.
                put(fromVaultId, EntityCodec.tombstone(json, stamp))
                // Stay newer than any record (or tombstone) the target vault already has for this id.
                var moved = EntityCodec.withClock(
                    entity, id, toVaultId, entity.createdAt,
                    maxOf(stamp, (existing?.let { EntityCodec.updatedAt(it) } ?: 0L) + 1),
                )
                // The target check comes first, so a move between two member-credential vaults
                // only calls stripToOverlay.
                if (memberCreds(toVaultId)) {
                    moved = stripToOverlay(moved, false)
                } else if (memberCreds(fromVaultId)) {
                    moved = foldOverlay(moved)
                }
                put(toVaultId, EntityCodec.applyEdit(json, moved))
            }
        }
    }

    /** Sets [vaultId]'s sync target; [SyncConfig.None] also drops its stored passphrase and sync state. */
    suspend fun setSyncConfig(vaultId: String, config: SyncConfig, passphrase: String? = null) {
        transact(ChangeSource.LOCAL) {
            val record = body.vaults.firstOrNull { it.meta.id == vaultId }
                ?: throw KeelException("NO_VAULT", "That vault does not exist.")
            if (config is SyncConfig.None) {
                replaceRecord(record.copy(meta = record.meta.copy(sync = null)))
                body = body.copy(
                    syncPassphrases = body.syncPassphrases - vaultId,
                    syncState = body.syncState - vaultId,
                )
            } else {
                replaceRecord(record.copy(meta = record.meta.copy(sync = config)))
                // A null or empty passphrase leaves any stored passphrase in place, even when the
                // target changes.
                if (!passphrase.isNullOrEmpty()) {
                    body = body.copy(syncPassphrases = body.syncPassphrases + (vaultId to passphrase))
                }
            }
        }
    }

    /** Records [vaultId]'s sync state; does nothing while the store is locked. */
    suspend fun setSyncState(vaultId: String, state: SyncStateRecord) {
        // Returns before a transaction is opened, so sync can report state after a lock without
        // failing.
        if (open == null) return
        transact(ChangeSource.SYNC) {
            body = body.copy(syncState = body.syncState + (vaultId to state))
            // Only the meta body changes here and no vault enters dirty, so the flag must be set
            // explicitly.
            metaDirty = true
        }
    }

    /**
     * Replaces [vaultId]'s records with [merged], skipping records at or below their purge horizon.
     * Returns whether anything changed.
     */
    suspend fun replaceEntities(
        vaultId: String,
        merged: List<JsonObject>,
        source: ChangeSource = ChangeSource.SYNC,
        purged: Map<String, Long>? = null,
    ): Boolean = transact(source) {
        // The result is built fresh, so records in current that are absent from merged are
        // dropped.
        val current = data[vaultId] ?: throw KeelException("NO_VAULT", "Vault $vaultId does not exist.")
        var changed = false
        if (purged != null) {
            val prev = this.purged[vaultId] ?: emptyMap()
            // Horizon changes alone count as a change, even when no record differs.
            val next = Merge.mergePurged(prev, purged)
            if (next != prev) {
                this.purged[vaultId] = next
                changed = true
            }
        }
        val horizons = this.purged[vaultId] ?: emptyMap()
        val result = LinkedHashMap<String, JsonObject>()
        // The personal vault is never stripped of credentials, whatever its meta says.
        val stripCreds = body.vaults.firstOrNull { it.meta.id == vaultId }?.meta?.memberCredentials == true &&
            vaultId != "personal"
        for (incoming in merged) {
            var json = incoming
            val id = EntityCodec.id(json) ?: continue
            // keelId records are kept only in the personal vault.
            if (vaultId != "personal" && EntityCodec.kindName(json) == "keelId") continue
            val horizon = horizons[id]
            // A missing updatedAt counts as Long.MIN_VALUE and is always dropped under a horizon.
            // With a horizon of 500, a record at 500 is dropped and one at 501 is kept.
            if (horizon != null && (EntityCodec.updatedAt(json) ?: Long.MIN_VALUE) <= horizon) continue
            if (stripCreds && !EntityCodec.isDeleted(json)) {
                val stripped = SyncEngine.stripCredentials(json)
                if (stripped != json) {
                    // The stripped copy is re-stamped so it is newer than the incoming record it
                    // replaces.
                    json = EntityCodec.withUpdatedAt(stripped, stamp(EntityCodec.updatedAt(json)))
                }
            }
            if (current[id] != json) changed = true
            result[id] = json
        }
        // This catches dropped records that the loop cannot see. If current holds 3 records and
        // merged yields 2 identical ones, the sizes differ and changed becomes true.
        if (result.size != current.size) changed = true
        if (changed) {
            data[vaultId] = result
            dirty.add(vaultId)
        }
        changed
    }

    /**
     * Each reader filters all() down to one entity class.
     */
    fun hosts(): List<Host> = all().filterIsInstance<Host>()

    fun groups(): List<Group> = all().filterIsInstance<Group>()

    fun identities(): List<Identity> = all().filterIsInstance<Identity>()

    fun keys(): List<SshKey> = all().filterIsInstance<SshKey>()

    fun snippets(): List<Snippet> = all().filterIsInstance<Snippet>()

    fun forwards(): List<PortForward> = all().filterIsInstance<PortForward>()

    fun knownHosts(): List<KnownHost> = all().filterIsInstance<KnownHost>()

    fun workspaces(): List<Workspace> = all().filterIsInstance<Workspace>()

    /**
     * The working state of one transaction, built from a session snapshot. The transact blocks
     * call its members directly.
     */
    private inner class Tx(val o: Open) {
        var body = o.body
        var metaDirty = false
        val data: MutableMap<String, MutableMap<String, JsonObject>> =
            o.data.mapValuesTo(LinkedHashMap()) { LinkedHashMap(it.value) }
        var index: MutableMap<String, String> = HashMap(o.index)
        val purged: MutableMap<String, Map<String, Long>> = LinkedHashMap(o.purged)
        val dirty = LinkedHashSet<String>()
        // Read once, so every stamp in one transaction uses the same clock value.
        val now = clock()
        // The result is always at least now and strictly above the previous value. For example,
        // prev null with now 1000 gives 1000, and prev 999 with now 1000 gives 1000.
        fun stamp(prevUpdatedAt: Long?): Long = maxOf(now, (prevUpdatedAt ?: 0L) + 1)

        /** Live record by id as (vaultId, json), or null (also null for tombstones). */
        fun liveRaw(id: String): Pair<String, JsonObject>? {
            val v = index[id] ?: return null
            val r = data[v]?.get(id) ?: return null
            return if (EntityCodec.isDeleted(r)) null else v to r
        }

        fun put(vaultId: String, json: JsonObject) {
            val group = data[vaultId] ?: throw KeelException("NO_VAULT", "Vault $vaultId does not exist.")
            // Every record passed in must carry an id; a missing id throws.
            val id = EntityCodec.id(json)!!
            group[id] = json
            if (EntityCodec.isDeleted(json)) {
                // The entry is removed only if it still points at this vault. A tombstone written
                // to a vault that no longer holds the live copy must not hide that copy.
                if (index[id] == vaultId) index.remove(id)
            } else {
                index[id] = vaultId
            }
            dirty.add(vaultId)
        }

        /** Whether [vaultId] uses member credentials, judged against the current meta body. */
        fun memberCreds(vaultId: String): Boolean = memberCredsIn(body, vaultId)

        fun isShared(vaultId: String): Boolean = body.vaults.firstOrNull { it.meta.id == vaultId }?.meta?.type == VaultType.SHARED

        /** Sets or clears the member-credential overlay for [id]; an empty overlay counts as none. */
        fun setOverlay(id: String, ov: CredOverlay?) {
            val cur = body.overlays[id]
            // An empty overlay is treated as null, and an unchanged value returns early so
            // metaDirty stays false.
            val next = ov?.takeIf { !it.isEmpty }
            if (cur == next) return
            body = body.copy(overlays = if (next == null) body.overlays - id else body.overlays + (id to next))
            metaDirty = true
        }

    }

    companion object {
        /** Associated data that binds a vault's sealed data to [vaultId]. */
        fun dataAad(vaultId: String): String = "keel/data/v1/$vaultId"
    }
}
