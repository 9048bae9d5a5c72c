/*
 * Unlocks an encrypted set of vaults. The caller's KeyWrapper unwraps a 32-byte root key from the
 * protector of the same kind, and that key decrypts the metadata body under the fixed label
 * "keel/meta/v1". Each listed vault's records and tombstones are then loaded. Everything runs
 * under one mutex on the IO dispatcher, and the decoded state lives only in the volatile open
 * field, which stays null until unlocking succeeds. Deleted records past the retention cutoff
 * become tombstones, only the affected vaults are rewritten, and the lock and change flows are
 * then notified.
 */
package dev.keel.core.vault

import dev.keel.core.KeelException
import dev.keel.core.WrongSecretException
import dev.keel.core.model.EntityCodec
import dev.keel.core.model.VaultMeta
import dev.keel.core.model.keelJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

class VaultStore {
  companion object {
    /**
     * Appends the vault id to a fixed prefix, so the id "personal" gives "keel/data/v1/personal".
     */
    fun dataAad(vaultId: String): String = "keel/data/v1/$vaultId"
  }

  /**
   * Serializes unlock so two concurrent callers cannot both build and assign the open state.
   */
  private val mutex = Mutex()
  private val clock: () -> Long = { System.currentTimeMillis() }

  private val _changes: MutableSharedFlow<ChangeInfo>
  private val _locks: MutableSharedFlow<Boolean>

  @Volatile private var open: Open? = null

  /** Unwraps the vault key with [wrapper], loads every vault and purges expired deleted records. */
  suspend fun unlock(wrapper: KeyWrapper): Unit = mutex.withLock {
    withContext(Dispatchers.IO) {
      // A second unlock on an already open store does nothing and emits no events.
      if (open != null) return@withContext
      val meta = readMeta() ?: throw KeelException("NOT_INITIALIZED", "No vault exists yet. Set one up first.")
      val protector =
        meta.protectors.find { it.kind == wrapper.kind }
          ?: throw KeelException(
            "NO_PROTECTOR",
            "This vault cannot be unlocked with ${wrapper.kind}. " +
              "Use ${meta.protectors.joinToString(" or ") { it.kind }}."
          )
      val rootDek =
        try {
          wrapper.unwrap(protector.data)
        } catch (e: KeelException) {
          throw e
        } catch (e: Exception) {
          throw WrongSecretException("The vault could not be unlocked (${e.message ?: e.javaClass.simpleName}).", e)
        }
      // Any key length other than 32 bytes is reported the same way as a wrong secret.
      if (rootDek.size != 32) {
        throw WrongSecretException()
      }
      var body: MetaBody
      try {
        body = keelJson.decodeFromString(MetaBody.serializer(), String(Crypto.decrypt(rootDek, meta.body, "keel/meta/v1"), Charsets.UTF_8))
      } catch (e: DecryptException) {
        // The root key is zeroed before each failure exit so it does not stay in memory.
        rootDek.fill(0)
        throw corrupt(metaFile, "integrity check failed")
      }
      // A missing "personal" vault is inserted first in the list with timestamp 0 and is then
      // loaded like the others.
      if (body.vaults.none { it.meta.id == "personal" }) {
        body = body.copy(
            vaults =
              listOf(
                VaultRecord(VaultMeta("personal", "Personal"), 0L)
              ) + body.vaults
          )
      }
      val data = LinkedHashMap<String, Map<String, JsonObject>>()
      val tombstones = LinkedHashMap<String, Map<String, Long>>()
      try {
        for (record in body.vaults) {
          val parsed = readData(record.meta.id, rootDek)
          data[record.meta.id] = parsed.first
          tombstones[record.meta.id] = parsed.second
        }
      } catch (e: Exception) {
        rootDek.fill(0)
        throw e
      }
      // Purge deleted records older than 90 days, keeping their latest timestamp as a tombstone.
      val cutoff = clock() - 7_776_000_000L
      val purgedVaults = HashSet<String>()
      for ((id, rows) in data.entries.toList()) {
        // A deleted record with no timestamp counts as 0 and is always purged.
        val gone = rows.values.filter { EntityCodec.isDeleted(it) && ((EntityCodec.updatedAt(it) ?: 0L) < cutoff) }
        if (gone.isNotEmpty()) {
          val tomb = LinkedHashMap(tombstones[id] ?: emptyMap())
          for (rec in gone) {
            val intId = EntityCodec.id(rec)!!
            // Keeps the newer timestamp when the id already has a tombstone.
            tomb[intId] = maxOf(tomb[intId] ?: 0L, EntityCodec.updatedAt(rec) ?: 0L)
          }
          data[id] = LinkedHashMap(rows.filterValues { it !in gone })
          tombstones[id] = tomb
          purgedVaults.add(id)
        }
      }
      val index = buildIndex(data)
      // The open state is assigned before the purged vaults are written back, so it is in place
      // even if a write fails.
      open = Open(rootDek, body, data, index, tombstones)
      for (id in purgedVaults) {
        writeData(id, rootDek, data.getValue(id).values, tombstones.getValue(id))
      }
      publish()
      _locks.tryEmit(true)
      _changes.tryEmit(ChangeInfo(data.keys.toSet(), ChangeSource.LOCAL))
    }
  }

}
