/*
 * Keeps vault records in `body.vaults` and each vault's raw JSON entities in `data`, and changes
 * them only inside `transact` blocks tagged with a `ChangeSource`. Entity writes go through
 * `upsertAll`, which prepares, validates (except for sync), stores and decodes each entity back
 * for the caller. Vault changes replace the vault's record and add the vault to `dirty`; changes
 * to the vault list also set `metaDirty`. Sync-sourced calls skip validation, and
 * `applyVaultRecord` keeps the stamp it is given rather than minting one.
 */
package dev.keel.core.vault

import dev.keel.core.KeelException
import dev.keel.core.model.EntityCodec
import dev.keel.core.model.FieldValidation
import dev.keel.core.model.Group
import dev.keel.core.model.Host
import dev.keel.core.model.VaultEntity
import dev.keel.core.model.VaultMeta
import dev.keel.core.model.VaultType
import java.util.UUID
import kotlinx.serialization.json.JsonObject

class VaultStore {

    // Maps each live entity id to the vault that holds its newest copy.
    private fun buildIndex(data: Map<String, Map<String, JsonObject>>): Map<String, String> {
        val built = HashMap<String, String>()
        val updatedAt = HashMap<String, Long>()
        data.forEach { (vaultId, entities) ->
            entities.forEach { (id, value) ->
                if (EntityCodec.isDeleted(value)) return@forEach
                val mine = EntityCodec.updatedAt(value) ?: 0L
                // Newest stamp wins and a missing stamp counts as 0; with A at 5 and B at 7 the id
                // maps to B, while on a tie the vault seen first keeps it.
                if (!built.containsKey(id) || updatedAt.getValue(id) < mine) {
                    built[id] = vaultId
                    updatedAt[id] = mine
                }
            }
        }
        return built
    }

    /**
     * Safe to take `first()` because `map` yields exactly one result per input, in order.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T : VaultEntity> upsert(entity: T, source: ChangeSource = ChangeSource.LOCAL): T =
        upsertAll(listOf(entity), source).first() as T

    suspend fun upsertAll(
        entities: List<VaultEntity>,
        source: ChangeSource = ChangeSource.LOCAL,
    ): List<VaultEntity> = transact(source) {
        entities.map { input ->
            val prior = if (source != ChangeSource.SYNC && input.id.isNotEmpty()) liveRaw(input.id)?.second else null
            val (vaultId, entity) = prepare(input)
            // Rejects a problem only if the stored copy was valid or absent, so an entity already
            // invalid on disk can still be saved while it stays invalid.
            if (source != ChangeSource.SYNC) FieldValidation.entityProblem(entity)
                ?.takeIf { prior == null || FieldValidation.entityProblem(prior) == null }
                ?.let { throw KeelException("INVALID", it) }
            put(vaultId, entity)
            // Returns the stored form decoded under the vault chosen by `prepare`, not the
            // caller's input.
            view(body, EntityCodec.decode(entity, vaultId)!!)!!
        }
    }

    suspend fun delete(ids: Collection<String>, source: ChangeSource = ChangeSource.LOCAL): Unit =
        transact(source) { this.delete(ids) }

    suspend fun createVault(
        name: String,
        type: VaultType,
        color: String? = null,
    ): VaultMeta = transact(ChangeSource.LOCAL) {
        val trimmed = name.trim()
        // A name of only spaces is rejected after trimming; an empty color becomes null.
        if (trimmed.isEmpty()) throw KeelException("INVALID", "Give the vault a name.")
        val meta = VaultMeta(
            id = UUID.randomUUID().toString(),
            name = trimmed,
            type = type,
            color = color?.takeIf { it.isNotEmpty() },
        )
        body = body.copy(vaults = body.vaults + VaultRecord(meta, updatedAt = now))
        metaDirty = true
        // The new vault starts with an empty entity map and is marked dirty so its data file gets
        // written.
        data[meta.id] = mutableMapOf()
        dirty += meta.id
        meta
    }

    suspend fun updateVault(meta: VaultMeta): VaultMeta = transact(ChangeSource.LOCAL) {
        val current = body.vaults.find { it.meta.id == meta.id }
            ?: throw KeelException("NO_VAULT", "That vault does not exist.")
        val personal = current.meta.id == "personal"
        val updated = current.meta.copy(
            name = meta.name.trim().ifEmpty { current.meta.name },
            // The personal vault's type is fixed.
            type = if (personal) VaultType.PERSONAL else meta.type,
            color = meta.color?.takeIf(String::isNotEmpty),
        )
        // Strictly later than the stamp the record carried.
        replaceRecord(VaultRecord(updated, updatedAt = maxOf(now, current.updatedAt + 1)))
        dirty += meta.id
        // A null flag leaves the vault's member credentials setting untouched.
        if (meta.memberCredentials != null) setMemberCredentials(meta.id, meta.memberCredentials)
        // Re-reads the record after `replaceRecord` so the caller gets what was stored.
        body.vaults.first { it.meta.id == meta.id }.meta
    }

    suspend fun applyVaultRecord(
        vaultId: String,
        name: String,
        type: VaultType,
        color: String?,
        memberCredentials: Boolean,
        updatedAt: Long,
    ): Unit = transact(ChangeSource.SYNC) {
        // Sync records for vaults not held here are ignored without error.
        val current = body.vaults.find { it.meta.id == vaultId } ?: return@transact
        val personal = vaultId == "personal"
        val newType = if (personal) VaultType.PERSONAL else type
        val sameMeta = current.meta.name == name && current.meta.color == color &&
            (personal || current.meta.type == type)
        // Nothing changes when meta, stamp and flag all match; a null flag counts as false, so
        // null against an incoming false is a match.
        if (sameMeta && current.updatedAt == updatedAt &&
            (current.meta.memberCredentials == true) == memberCredentials
        ) {
            return@transact
        }
        val meta = current.meta.copy(
            name = name,
            type = newType,
            color = color?.takeIf(String::isNotEmpty),
        )
        // Keeps the remote stamp as given, unlike `updateVault`.
        replaceRecord(VaultRecord(meta, updatedAt))
        setMemberCredentials(vaultId, memberCredentials, true)
        dirty += vaultId
    }

    /**
     * Settles a vault's credential policy. Sharing clears the policy flags and folds
     * overlays into the vault's live hosts and groups; otherwise the member credentials
     * flag is set. The record keeps its stamp either way. Returns whether the vault was
     * newly marked dirty.
     */
    suspend fun resolveCredentialPolicy(vaultId: String, share: Boolean): Boolean =
        transact(ChangeSource.LOCAL) {
            val current = body.vaults.find { it.meta.id == vaultId }
                ?: throw KeelException("NO_VAULT", "That vault does not exist.")
            if (share) {
                replaceRecord(current.copy(meta = current.meta.copy(credentialConflict = null, memberCredentials = null)))
                // Iterates a copy because `put` writes into this vault's map during the loop.
                data[vaultId].orEmpty().values.toList().forEach { raw ->
                    if (EntityCodec.isDeleted(raw)) return@forEach
                    val entity = EntityCodec.decode(raw, vaultId)
                    if (entity == null || (entity !is Host && entity !is Group)) return@forEach
                    val folded = foldOverlay(entity)
                    // Only entities that folding actually changed are rewritten, keeping id, vault
                    // and createdAt with a stamp derived from the old one.
                    if (folded != entity) put(vaultId, EntityCodec.applyEdit(
                        raw, EntityCodec.withClock(
                            folded, entity.id, vaultId, entity.createdAt, stamp(entity.updatedAt))))
                }
            } else {
                replaceRecord(current.copy(meta = current.meta.copy(credentialConflict = null, memberCredentials = true)))
            }
            // `add` is true only if the vault was not already dirty, which is the returned value.
            dirty.add(vaultId)
        }

    /**
     * Removes a vault and everything in it, backing up its data file first. Returns
     * whether the data file was deleted.
     */
    suspend fun deleteVault(vaultId: String): Boolean = transact(ChangeSource.LOCAL) {
        if (vaultId == "personal") throw KeelException("INVALID", "The personal vault cannot be deleted.")
        if (body.vaults.none { it.meta.id == vaultId }) throw KeelException("NO_VAULT", "That vault does not exist.")
        // Deletes the vault's live entities in this transaction before the vault itself goes.
        this.delete(data[vaultId]?.values.orEmpty().filterNot(EntityCodec::isDeleted).mapNotNull(EntityCodec::id))
        // The backup is taken before the file is deleted at the end.
        FileUtil.rollingBackup(dataFile(vaultId), backupDir, now, rawStamp = 0)
        body = body.copy(
            vaults = body.vaults.filterNot { it.meta.id == vaultId },
            syncPassphrases = body.syncPassphrases - vaultId, syncState = body.syncState - vaultId,
        )
        metaDirty = true
        data.remove(vaultId)
        purged.remove(vaultId)
        // Dropped from `dirty` so the removed vault's file is not written again.
        dirty -= vaultId
        // The result of the file deletion is what the method returns.
        dataFile(vaultId).delete()
    }

    /** Moves the given entities into another vault. */
    suspend fun moveEntities(ids: Collection<String>, toVaultId: String) {
        transact(ChangeSource.LOCAL) { moveEntitiesIn(toVaultId, ids, this) }
    }

}
