/*
 * Holds the unlocked vault state in `open` and serves reads and edits against it. Most reads call
 * requireOpen first, so they throw VaultLockedException while the vault is locked. Entity lookups
 * go through `index`, which maps an entity id to the id of the vault that owns it, and then
 * through `data`, which holds the raw JSON records of each vault. Sync-record edits run inside
 * `transact` blocks and write only to the personal vault. Records from sync are checked by
 * syncRejectReason before they are applied.
 */
package dev.keel.core.vault

import dev.keel.core.KeelException
import dev.keel.core.VaultLockedException
import dev.keel.core.WrongSecretException
import dev.keel.core.keys.KnownHosts
import dev.keel.core.members.KeelIdSecret
import dev.keel.core.model.EntityCodec
import dev.keel.core.model.FieldValidation
import dev.keel.core.model.KnownHost
import dev.keel.core.model.VaultEntity
import dev.keel.core.model.VaultMeta
import dev.keel.core.model.VaultSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The vault store: holds the unlocked vault's state and runs reads and
 * mutations against it.
 */
class VaultStore internal constructor(
    private val minPasswordLength: Int,
    /** Live view of the unlocked vault; replays the latest value to new observers. */
    val snapshot: StateFlow<VaultSnapshot>,
) {
    /**
     * A null value means locked. Volatile makes a new value written on one thread visible to
     * readers on other threads.
     */
    @Volatile
    private var open: Open? = null

    companion object {
        /** Associated data used when encrypting the data of [vaultId]. */
        fun dataAad(vaultId: String): String = "keel/data/v1/$vaultId"
    }

    /**
     * Replaces the master password. The current password is verified first by
     * unwrapping the key with it (when a password protector exists); the
     * unwrapped key is wiped right away.
     */
    suspend fun changePassword(current: String, newPassword: String, cost: ScryptCost) {
        // The meta is read on the IO dispatcher. A null result means no vault exists, so the call
        // fails with NOT_INITIALIZED before any password is checked.
        val meta = withContext(Dispatchers.IO) { readMeta() }
            ?: throw KeelException("NOT_INITIALIZED", "No vault exists yet.")
        // Only the first protector of kind "password" is used to verify the current password.
        val protector = meta.protectors.firstOrNull { it.kind == "password" }
        if (protector != null) {
            try {
                // The key returned by unwrap is only a proof that the password is right. A
                // WrongSecretException from unwrap is rethrown with a message that names the
                // current password.
                PasswordKeyWrapper(current, cost).unwrap(protector.data).fill(0)
            } catch (e: WrongSecretException) {
                throw WrongSecretException("The current master password is not correct.")
            }
        }
        addProtector(PasswordKeyWrapper(newPassword, cost))
    }

    /**
     * Compares a length against minPasswordLength. For example, with a minimum of 12, a length of
     * 11 throws WEAK_PASSWORD and a length of 12 passes.
     */
    private fun checkPassword(len: Int) {
        if (len < minPasswordLength) {
            throw KeelException(
                "WEAK_PASSWORD",
                "Use at least $minPasswordLength characters for the master password.",
            )
        }
    }

    private fun requireOpen(): Open = open ?: throw VaultLockedException()

    // -- meta reads ------------------------------------------------------

    fun vaults(): List<VaultMeta> = requireOpen().body.vaults.map { it.meta }

    /**
     * Returns null when no vault has this id.
     */
    fun vaultRecord(vaultId: String): VaultRecord? =
        requireOpen().body.vaults.find { it.meta.id == vaultId }

    // -- entity reads ----------------------------------------------------

    fun get(id: String): VaultEntity? {
        val o = requireOpen()
        // The index gives the owning vault. An id that is not in the index returns null without
        // searching every vault.
        val vaultId = o.index[id] ?: return null
        val raw = o.data[vaultId]?.get(id) ?: return null
        // Returns null when the decoder rejects the raw record.
        val decoded = EntityCodec.decode(raw, vaultId) ?: return null
        return view(o.body, decoded)
    }

    /**
     * Typed lookup: the entity with [id] as the concrete variant [T], or `null` when
     * it is missing or a different kind. The reified type argument does the cast
     * (`get(id) as? T`), so call sites never write an `as` themselves.
     */
    inline fun <reified T : VaultEntity> getAs(id: String): T? = get(id) as? T

    fun all(): List<VaultEntity> {
        // Called only so that a locked vault throws. The list itself comes from the snapshot, not
        // from `open`.
        requireOpen()
        return snapshot.value.entities
    }

    inline fun <reified T : VaultEntity> list(): List<T> = all().filterIsInstance<T>()

    /**
     * Known-host entries that match [host]:[port], scoped to [vaultId] plus the
     * personal vault. Pattern entries only count when they belong to the
     * personal vault.
     */
    fun findKnownHosts(host: String, port: Int, vaultId: String? = "personal"): List<KnownHost> {
        // A null or empty vaultId collapses the set to {"personal"}. A vaultId of "team" gives
        // {"personal", "team"}.
        val vaults = setOf("personal", vaultId.orEmpty().ifEmpty { "personal" })
        // Wildcard patterns pass only when they come from the personal vault.
        return knownHosts().filter { it.vaultId in vaults
            && (it.vaultId == "personal" || !FieldValidation.isPatternKnownHost(it.host))
            && KnownHosts.matches(it, host, port) }
    }

    /** Purge records for [vaultId], entity id to timestamp. */
    fun rawPurged(vaultId: String): Map<String, Long> = requireOpen().purged[vaultId].orEmpty()

    /**
     * Cheap per-record structural check for a record received by sync: returns a
     * human-readable reject reason, or null when the record can be applied.
     * Deleted records are never rejected.
     */
    fun syncRejectReason(vaultId: String, raw: JsonObject): String? {
        // Tombstones return null before the lock check, so they pass even while the vault is
        // locked.
        if (EntityCodec.isDeleted(raw)) return null
        val o = requireOpen()
        val id = EntityCodec.id(raw) ?: return "it has no id"
        val owner = o.index[id]
        // An id that is already owned by another vault is rejected. For example, an id owned by
        // "personal" and received for "team" is rejected, while an id not seen before passes this
        // check.
        if (owner != null && owner != vaultId) return "it already exists in another vault"
        if (EntityCodec.kindName(raw) == "keelId" && vaultId != "personal") {
            return "Keel ID secrets are only kept in the personal vault"
        }
        if (EntityCodec.kindName(raw) == "syncRecord" && vaultId != "personal") {
            return "sync records are only accepted in the personal vault"
        }
        if (EntityCodec.kindName(raw) == "knownHost" && vaultId != "personal" &&
            FieldValidation.isPatternKnownHost(EntityCodec.str(raw, "host").orEmpty())
        ) return "wildcard known-host entries are only accepted from a local known_hosts import"
        // After the checks above, field validation decides the result.
        return FieldValidation.problem(raw)
    }

    /** True when [vaultId] restricts member credentials and one of its entities has an overlay. */
    fun credentialsProtected(vaultId: String): Boolean {
        // Returns false instead of throwing when the vault is locked.
        val o = open ?: return false
        if (!memberCredsIn(o.body, vaultId)) return false
        val entities = o.data[vaultId] ?: return false
        // Overlays are keyed by entity id, so the vault is protected once any of its entity ids
        // has an overlay.
        return o.body.overlays.keys.any { entities.containsKey(it) }
    }

    /** True if [vaultId] is a non-personal vault with any member-credential restriction set. */
    private fun memberCredsIn(body: MetaBody, vaultId: String): Boolean {
        val meta = body.vaults.find { it.meta.id == vaultId }?.meta ?: return false
        return meta.id != "personal" &&
            (meta.memberCredentials == true || meta.credentialPolicyChange == true ||
                meta.keepCredentialsPrivate == true)
    }

    /** The sync-record for [id] (it lives in the personal vault), or null. */
    fun syncRecord(id: String): JsonObject? {
        val entities = requireOpen().data["personal"] ?: return null
        val raw = entities[id] ?: return null
        // Tombstones and records of other kinds both give null.
        return if (!EntityCodec.isDeleted(raw) && EntityCodec.kindName(raw) == "syncRecord") raw else null
    }

    /** Stores/updates a sync-record in the personal vault. */
    suspend fun putSyncRecord(record: JsonObject) = transact(ChangeSource.LOCAL) {
        // Fails with INVALID when the record has no id or is not a syncRecord.
        val id = EntityCodec.id(record) ?: throw KeelException("INVALID", "The sync record has no id.")
        if (EntityCodec.kindName(record) != "syncRecord")
            throw KeelException("INVALID", "Not a sync record.")
        val prev = data["personal"]?.get(id)
        // Copies the record so the stored value can override createdAt and updatedAt.
        val stored = JsonObject(LinkedHashMap<String, JsonElement>(record).apply {
            // createdAt is kept from the previous live record. It falls back to `now` when there
            // is no previous record, the previous record is a tombstone, or its createdAt is not a
            // Long.
            put("createdAt", JsonPrimitive((prev?.takeUnless(EntityCodec::isDeleted)?.get("createdAt")
                as? JsonPrimitive)?.content?.toLongOrNull() ?: now))
            // The new updatedAt is computed by stamp from the previous record's updatedAt, or from
            // null when the id is new.
            put("updatedAt", JsonPrimitive(stamp(prev?.let(EntityCodec::updatedAt))))
        })
        put("personal", stored)
    }

    /** Soft-deletes a sync-record by writing a tombstone. */
    suspend fun removeSyncRecord(id: String) = transact(ChangeSource.LOCAL) {
        // Returns without writing when the record is missing, already deleted or not a syncRecord.
        val cur = data["personal"]?.get(id)?.takeUnless(EntityCodec::isDeleted)
            ?.takeIf { EntityCodec.kindName(it) == "syncRecord" } ?: return@transact
        // The tombstone is built from the current record and gets a stamp taken from its
        // updatedAt.
        put("personal", EntityCodec.tombstone(cur, stamp(EntityCodec.updatedAt(cur))))
    }

    /** Stored Keel ID secrets, newest id suites first. */
    fun keelIds(): List<KeelIdSecret> =
        requireOpen().data["personal"].orEmpty().values.mapNotNull { KeelIdSecret.fromRecord(it) }
            .sortedWith(compareBy<KeelIdSecret>({ -it.suite }, { it.fingerprint }, { it.createdAt }))
}
