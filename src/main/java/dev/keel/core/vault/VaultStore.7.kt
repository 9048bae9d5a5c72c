/*
 * Keeps the unlocked vault's decrypted working set in one volatile field and sends every change
 * through a single mutex-guarded transaction on the IO dispatcher. Mutators edit a Tx view of that
 * set. Transact then rewrites only the dirty category files, rewrites the header if metadata
 * changed, swaps in a rebuilt working set and emits one change event. Reads use the current state
 * without locking and give null or empty results while locked, except rawEntities, which requires
 * an open vault.
 */
package dev.keel.core.vault

import dev.keel.core.KeelException
import dev.keel.core.VaultLockedException
import dev.keel.core.members.KeelIdSecret
import dev.keel.core.members.KeelIds
import dev.keel.core.model.EntityCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Every mutation runs through [transact], a mutex-serialized, write-through
 * (files written before this returns) operation over an in-memory working set.
 * The write set is tracked per category, so only the touched data files are
 * rewritten.
 */
internal class VaultStore(
    private val clock: () -> Long,
    private val mutex: Mutex,
    private val _changes: MutableSharedFlow<ChangeInfo>,
) {

    /**
     * Null while locked. It is volatile so that readers without the lock see the reference that
     * transact swaps in.
     */
    @Volatile
    private var open: Open? = null

    /**
     * The first existing Keel ID, creating one if none exists.
     */
    suspend fun ensureKeelId(defaultName: String, suite: Int = 2): KeelIdSecret {
        // An existing identity returns at once, without entering a transaction.
        keelIds().firstOrNull()?.let { return it }
        // A blank default name becomes "Keel user". The key is generated before the mutex is
        // taken, so generation never holds the lock.
        val secret = KeelIdSecret.generate(
            name = defaultName.ifBlank { "Keel user" },
            now = clock(),
            suite = suite,
        )
        transact(ChangeSource.LOCAL) {
            put("personal", secret.toRecord())
        }
        // Reads the list again, so the caller gets the secret as parsed from the stored record.
        return keelIds().first()
    }

    /**
     * Rewrites the existing Keel ID as a v2 key, preserving its name.
     *
     * Returns the identity in force afterwards; an existing v2 one is returned
     * untouched.
     */
    suspend fun upgradeKeelId(defaultName: String): KeelIdSecret {
        val current = ensureKeelId(defaultName)
        // For example, suite 2 or higher returns the current ID unchanged, while suite 1 falls
        // through to regeneration.
        if (current.suite >= 2) return current
        // Uses the current name first, then the default name, then "Keel user" as the last
        // fallback.
        val name = current.name.ifBlank { defaultName.ifBlank { "Keel user" } }
        // No suite is passed, so generate's own default decides the new key's suite.
        val fresh = KeelIdSecret.generate(
            name = name,
            now = clock(),
        )
        transact(ChangeSource.LOCAL) {
            put("personal", fresh.toRecord())
        }
        return keelIds().first()
    }

    /** Renames a Keel ID. */
    suspend fun renameKeelId(recordId: String, name: String) = transact(ChangeSource.LOCAL) {
        // A missing record throws NOT_FOUND inside the block, which aborts the transaction before
        // any write.
        val existing = data["personal"]?.get(recordId)
            ?: throw KeelException("NOT_FOUND", "That Keel ID no longer exists.")
        // Map addition keeps every other field and overrides only name and updatedAt. The stamp is
        // derived from the record's previous updatedAt.
        val updated = JsonObject(existing + mapOf(
            "name" to JsonPrimitive(KeelIds.cleanName(name)),
            "updatedAt" to JsonPrimitive(stamp(EntityCodec.updatedAt(existing))),
        ))
        put("personal", updated)
    }

    /** Forget a remembered sync passphrase. */
    suspend fun forgetSyncPassphrase(vaultId: String) = transact(ChangeSource.LOCAL) {
        // Only a key that is present marks the header dirty, so forgetting an unknown vault writes
        // nothing and emits no event.
        if (body.syncPassphrases.containsKey(vaultId)) {
            body = body.copy(syncPassphrases = body.syncPassphrases - vaultId)
            metaDirty = true
        }
    }

    // -- reads -----------------------------------------------------------------

    /** True when [hash] is a trusted key. */
    fun isTrusted(hash: String): Boolean =
        open?.body?.trusted?.containsKey(hash) == true

    /** Adds a trusted key, with a description cut to 500 characters. */
    suspend fun trust(hash: String, what: String) = transact(ChangeSource.LOCAL) {
        // Requires exactly 64 lowercase hex characters, so uppercase hashes are rejected.
        if (!hash.matches(Regex("^[0-9a-f]{64}$"))) {
            throw KeelException("INVALID", "Invalid trust key.")
        }
        // Trusting the same hash again replaces its record with the new time and description.
        body = body.copy(trusted = body.trusted + (hash to TrustRecord(now, what.take(500))))
        metaDirty = true
    }

    /** All record bodies stored under [vaultId]. */
    fun rawEntities(vaultId: String): List<JsonObject> =
        requireOpen().data[vaultId]?.values?.toList().orEmpty()

    /** The remembered sync passphrase for [vaultId], or null. */
    fun syncPassphrase(vaultId: String): String? = open?.body?.syncPassphrases?.get(vaultId)

    /** Persisted sync state for [vaultId], or an empty one. */
    fun syncState(vaultId: String): SyncStateRecord =
        open?.body?.syncState?.get(vaultId) ?: SyncStateRecord()

    /** The credential overlay stored for member [id], or null. */
    fun memberCredentialsOverlay(id: String): CredOverlay? = open?.body?.overlays?.get(id)

    // -- the one write path ----------------------------------------------------

    /**
     * Runs [block] with exclusive access to the working set, then writes
     * everything touched and emits a single [ChangeInfo] event. A throw
     * anywhere inside [block] leaves every file untouched.
     */
    private suspend fun <T> transact(source: ChangeSource, block: Tx.() -> T): T =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                // The mutex is taken first, so a locked vault fails here only after waiting its
                // turn.
                val cur = open ?: throw VaultLockedException()
                val tx = Tx(cur)
                val result = tx.block()
                val newData = tx.data
                // The index is rebuilt from the full new data on every transaction.
                val newIndex = buildIndex(newData)

                // Write back exactly what changed, then swap the working set.
                for (category in tx.dirty) {
                    // A dirty category that is absent from the new data is skipped, and its file
                    // is left as it was.
                    if (newData.containsKey(category)) {
                        writeData(category, cur.dek, newData.getValue(category).values, tx.purged[category] ?: emptyMap())
                    }
                }
                if (tx.metaDirty) {
                    // The header is read again only to keep its protectors. The body is then
                    // re-encrypted under the same dek.
                    val meta = readMeta() ?: throw KeelException("NOT_INITIALIZED", "The vault header is missing.")
                    writeMeta(meta.protectors, cur.dek, tx.body)
                }
                // Swap in the new working set only if it is still the one this transaction started from.
                if (open == cur) {
                    // Purged entries are carried over only for categories that still exist.
                    open = Open(
                        cur.dek, tx.body, newData, newIndex,
                        tx.purged.filterKeys { it in newData },
                    )
                    // publish runs only when something was actually written.
                    if (tx.dirty.isNotEmpty() || tx.metaDirty) publish()
                }
                // The event is emitted even when the swap was skipped. tryEmit never suspends, so
                // whether the event is kept depends on the flow's buffer.
                if (tx.dirty.isNotEmpty()) {
                    _changes.tryEmit(ChangeInfo(tx.dirty.toSet(), source))
                } else if (tx.metaDirty) {
                    // A metadata-only change is reported with an empty category set.
                    _changes.tryEmit(ChangeInfo(emptySet(), source))
                }
                result
            }
        }

    /**
     * For example, vault "abc" gives "keel/data/v1/abc", which binds each data file's ciphertext
     * to its own vault id.
     */
    companion object {
        /** Associated data bound to the data file of [vaultId]. */
        fun dataAad(vaultId: String): String = "keel/data/v1/$vaultId"
    }
}
