/*
 * Exports a vault's live entities as password-sealed backup text, and restores such text into a
 * vault. `export` builds a PortableDoc from the vault record and its non-deleted raw entities,
 * then seals it with SyncContainer in BACKUP format. `read` opens that text and turns a wrong
 * passphrase into BAD_PASSWORD. `restore` calls `read`, filters and re-stamps the incoming
 * entities, merges them with the vault's current raw entities through Merge.mergeEntities, and
 * writes the result back. Both `export` and `restore` need an unlocked store.
 */
package dev.keel.core.sync

import dev.keel.core.KeelException
import dev.keel.core.VaultLockedException
import dev.keel.core.WrongPassphraseException
import dev.keel.core.model.EntityCodec
import dev.keel.core.model.VaultType
import dev.keel.core.vault.ChangeSource
import dev.keel.core.vault.ScryptCost
import dev.keel.core.vault.VaultStore

/**
 * Whole-vault backups: seal a vault's live entities under a password, and
 * restore them later by merging them back into a vault.
 */
object Backups {

    /** File extension a backup is saved and listed under. */
    const val EXTENSION = ".keelbackup"

    /** One backup: the vault's live entities sealed under [password], ready
     *  to write. Deleted entities are left out. */
    suspend fun export(
        store: VaultStore,
        vaultId: String = "personal",
        password: String,
        cost: ScryptCost = ScryptCost.STRONG,
        clock: () -> Long = { System.currentTimeMillis() },
    ): String {
        if (!store.isUnlocked()) throw VaultLockedException()
        // length counts UTF-16 chars, so any password shorter than 8 is refused before the vault
        // is even looked up.
        if (password.length < 8)
            throw KeelException("WEAK_PASSWORD", "Use at least 8 characters for the backup password.")
        val rec = store.vaultRecord(vaultId)
            ?: throw KeelException("NO_VAULT", "That vault does not exist.")
        // memberCredentials is written only when it is exactly true; false and null both become
        // null. Any vault type other than SHARED is written as "personal".
        val meta = PortableVaultMeta(
            rec.meta.id, rec.meta.name,
            if (rec.meta.type == VaultType.SHARED) "shared" else "personal",
            rec.meta.color, rec.meta.memberCredentials.takeIf { it == true }, rec.updatedAt,
        )
        val doc = PortableDoc(
            1, meta,
            store.rawEntities(vaultId).filter { !EntityCodec.isDeleted(it) },
            clock(), "keel-android",
        )
        return SyncContainer.seal(doc, ContainerFormat.BACKUP, password, cost = cost)
    }

    /** Decrypt a backup [text] with [password] and return what it contains,
     *  without changing anything. Wrong password → [KeelException] ("BAD_PASSWORD"). */
    suspend fun read(text: String, password: String): PortableDoc =
        try {
            // Only WrongPassphraseException is translated; any other failure from open propagates
            // unchanged.
            SyncContainer.open(text, ContainerFormat.BACKUP, password).doc
        } catch (e: WrongPassphraseException) {
            throw KeelException("BAD_PASSWORD", "That backup password is not correct.")
        }

    /**
     * Restore a backup into [vaultId]: decrypt with [password], then merge its
     * live entities with the vault as it stands. Entities whose id belongs to
     * another vault are skipped, and an entity deleted in this vault is stamped
     * newer than its deletion, so the restore brings it back.
     * Returns how many live entities came in as new.
     * Wrong password → [KeelException] ("BAD_PASSWORD").
     */
    suspend fun restore(
        store: VaultStore,
        text: String,
        password: String,
        vaultId: String = "personal",
        clock: () -> Long = { System.currentTimeMillis() },
    ): Int {
        // The password is checked, inside read, before the vault's existence, so a wrong password
        // for a missing vault reports BAD_PASSWORD.
        if (!store.isUnlocked()) throw VaultLockedException()
        val doc = read(text, password)
        if (store.vaultRecord(vaultId) == null)
            throw KeelException("NO_VAULT", "That vault does not exist.")
        // Ids held by other vaults; the backup may not bring those in here.
        val others = store.all().filter { it.vaultId != vaultId }
        val otherIds = others.map { it.id }.toSet()
        val stayingRaw = store.rawEntities(vaultId)
        val stayingLive = stayingRaw.filter { !EntityCodec.isDeleted(it) }
        // Only live ids go in here, so an entity revived from a deletion in this vault counts as
        // new in the returned total.
        val preExisting = stayingLive.mapNotNull { EntityCodec.id(it) }.toSet()
        // When each entity of this vault was deleted, keyed by id.
        val deletions = stayingRaw
            .filter { EntityCodec.isDeleted(it) }
            .associate { EntityCodec.id(it) to (EntityCodec.updatedAt(it) ?: 0L) }
        // One clock reading serves both the re-stamping and the merge. A backup entity deleted
        // here at 5000 gets maxOf(3000, 5001) = 5001 when stamp is 3000, or 9000 when stamp is
        // 9000, so it always lands strictly after the deletion.
        val stamp = clock()

        // Live backup entities not owned by another vault; one that this vault
        // deleted is stamped past the deletion so it wins the merge.
        val incoming = doc.entities
            .filter {
                // Entities with no id are dropped, as are backup tombstones, so a restore never
                // deletes anything.
                val id = EntityCodec.id(it)
                id != null && id !in otherIds && !EntityCodec.isDeleted(it)
            }
            .map { e ->
                deletions[EntityCodec.id(e)]
                    ?.let { EntityCodec.withUpdatedAt(e, maxOf(stamp, it + 1L)) } ?: e
            }

        // The current raw entities, tombstones included, come first and the incoming ones second;
        // Merge decides between entries with the same id.
        val merged = Merge.mergeEntities(listOf(stayingRaw, incoming), stamp)
        // The merged list replaces the vault's whole entity set and is recorded as an IMPORT
        // change.
        store.replaceEntities(vaultId, merged, ChangeSource.IMPORT)
        // Updated entities that were already live are not counted; only ids that were absent or
        // deleted before the restore and are live now add to the total.
        return merged.count {
            !EntityCodec.isDeleted(it) && EntityCodec.id(it) !in preExisting
        }
    }
}
