/*
 * Runs one sync exchange for a vault. It reads the shared sync file and any extra copies through a
 * SyncProvider and opens them with the passphrase. It merges their entities and vault metadata
 * with the local store, applies the result locally, then seals a new document and writes it
 * conditionally. Open and seal share the engine's KeyCache across calls, and the clock supplies
 * the time used for merging and for the written document. Sync state (sync id, seq) is read fresh
 * each round and is saved only after a successful write or when the file already matches.
 */
package dev.keel.core.sync

import dev.keel.core.KeelException
import dev.keel.core.model.EntityCodec
import dev.keel.core.model.VaultType
import dev.keel.core.vault.ChangeSource
import dev.keel.core.vault.ScryptCost
import dev.keel.core.vault.VaultStore
import java.text.DateFormat
import java.util.Date
import kotlinx.serialization.json.JsonObject

/**
 * writer is stored in every document sealed here, and kdfCost is the minimum scrypt strength used
 * when sealing.
 */
class SyncEngine(
    private val store: VaultStore,
    private val clock: () -> Long,
    private val writer: String,
    private val kdfCost: ScryptCost,
) {
    /** Wrapping-key cache passed to container open and seal. */
    internal val keys = KeyCache()

    // ---- sync exchange ----------------------------------------------------------------

    /**
     * One sync exchange: read the sync file and the extra copies at its location, merge them with
     * the local vault, apply the result locally and write it back. A failed conditional write starts
     * a new round; after four rounds the exchange gives up.
     */
    private suspend fun exchange(vaultId: String, provider: SyncProvider, passphrase: String, firstSync: Boolean): List<String> {
        val maxRounds = 4
        var round = 0
        // Each round rereads state, the file and the extras, so a retry after a lost write merges
        // against the newer file.
        while (true) {
            // round grows only when a write is not OK, so this throws after four failed writes.
            if (round >= maxRounds) {
                throw KeelException("SYNC_CONFLICT", "Another device kept writing at the same time. Keel will try again shortly.")
            }
            val notices = ArrayList<String>()
            val state = store.syncState(vaultId)
            val remote = provider.read()
            val opened: SyncContainer.Opened? =
                if (remote != null) openRemote(remote.text, passphrase, state, provider.location) else null
            // The stored sync id wins, then the file's id, then a new one. On a first sync with no
            // file this creates the id that extras must match and that seal uses.
            val syncId = state.syncId ?: opened?.syncId ?: SyncContainer.newSyncId()
            val localSeq = state.seq ?: 0L
            // A missing file or a document without seq counts as 0.
            val remoteSeq = opened?.doc?.seq ?: 0L

            // A v2 file whose seq is behind ours went back to an older copy: it is not applied,
            // and this device's data is written back.
            val rolledBack = opened != null && opened.version >= 2 && remoteSeq < localSeq
            if (rolledBack) {
                val writtenAt = opened!!.doc.writtenAt
                val when_ =
                    if (writtenAt > 0) DateFormat.getDateTimeInstance().format(Date(writtenAt))
                    else "an earlier date"
                notices.add(
                    "The sync file went back to an older copy (written $when_). Keel did not apply it, " +
                        "kept this device's newer data and wrote it back. If someone restored an old copy " +
                        "on purpose, re-add what they expected from that copy by hand.",
                )
            }
            // On rollback the file's entities and metadata are ignored and unchanged stays false.
            // For example, with local seq 7 and file seq 5, a new file with seq 8 is written.
            val baseDoc = if (!rolledBack && opened != null) opened.doc else null

            // Extra copies at the location that open with this passphrase and sync id.
            val extras = ArrayList<Pair<String, PortableDoc>>()
            for ((name, text) in provider.extras()) {
                val extra = runCatching {
                    SyncContainer.open(text, ContainerFormat.SYNC, passphrase, keys, syncId)
                }.getOrNull()
                // Copies that fail to open or carry another sync id are skipped. Version 1 copies
                // count only while this device has no sync id and the main file is not version 2.
                if (extra != null &&
                    (extra.version >= 2 || state.syncId == null && (opened == null || opened.version != 2))
                ) {
                    extras.add(name to extra.doc)
                }
            }

            val rejected = ArrayList<JsonObject>()
            val reasons = LinkedHashSet<String>()
            // rejected and reasons are passed to accept for every replica, so they build up across
            // the base document and all extras.
            val replicas = (listOfNotNull(baseDoc) + extras.map { it.second }).map { doc ->
                Merge.Replica(accept(vaultId, rejected, reasons, doc.entities), doc.purged)
            }
            if (rejected.isNotEmpty()) {
                // Distinct ids are counted, so a record refused in both the file and an extra
                // counts once, and entries without an id are not counted.
                val count = rejected.mapNotNull { EntityCodec.id(it) }.toSet().size
                val noun = if (count == 1) "record" else "records"
                val verb = if (count == 1) "was" else "were"
                notices.add("$count $noun from the sync file $verb not applied on this device: ${reasons.joinToString("; ")}.")
            }

            val now = clock()
            // Local entities first so a fresher-or-equal local value survives ties.
            val merged = Merge.mergeReplicas(listOf(localReplica(vaultId)) + replicas, now)

            val record = store.vaultRecord(vaultId) ?: throw KeelException("NO_VAULT", "That vault no longer exists.")
            // On a first sync the file's metadata is taken as is. Otherwise the local record is
            // merged with the file's metadata, and each extra's metadata is then merged in the
            // order it was listed.
            var meta = if (firstSync && baseDoc != null) {
                baseDoc.vault
            } else {
                Merge.mergeVaultMeta(portableMeta(record), baseDoc?.vault)
            }
            for (pair in extras) {
                meta = Merge.mergeVaultMeta(meta, pair.second.vault)
            }

            // Merge with a fresh local snapshot so changes made while the exchange ran are kept.
            val applied = Merge.mergeReplicas(
                listOf(localReplica(vaultId), Merge.Replica(merged.entities, merged.purged)),
                now,
            )
            // Tagging the change as SYNC marks it as coming from this exchange.
            store.replaceEntities(vaultId, applied.entities, ChangeSource.SYNC, applied.purged)
            // Any type other than "shared" becomes PERSONAL, and a null memberCredentials becomes
            // false.
            store.applyVaultRecord(
                vaultId,
                meta.name,
                if (meta.type == "shared") VaultType.SHARED else VaultType.PERSONAL,
                meta.color,
                meta.memberCredentials == true,
                meta.updatedAt,
            )

            // Rejected records stay in the file that is written back.
            val result = Merge.mergeReplicas(
                listOf(localReplica(vaultId), Merge.Replica(applied.entities, applied.purged), Merge.Replica(rejected)),
                now,
            )

            val remoteMeta = baseDoc?.vault
            // Nothing to write when the file already holds exactly this state.
            val unchanged = if (baseDoc != null) {
                // Requiring version 2 means an older file is always rewritten. Requiring no extras
                // means a write happens whenever extras exist, so they get dropped.
                opened!!.version >= 2 && extras.isEmpty() &&
                    Merge.sameEntities(baseDoc.entities, result.entities) &&
                    Merge.mergePurged(baseDoc.purged) == result.purged &&
                    remoteMeta?.name == meta.name &&
                    remoteMeta?.color == meta.color &&
                    remoteMeta?.type == meta.type &&
                    (remoteMeta?.memberCredentials == true) == (meta.memberCredentials == true) &&
                    remoteMeta?.updatedAt == meta.updatedAt
            } else {
                false
            }
            if (unchanged) {
                // Seq becomes the larger of the two without an increment, and lastMergedAt takes
                // the file's writtenAt because nothing new is written.
                store.setSyncState(
                    vaultId,
                    store.syncState(vaultId).copy(
                        syncId = syncId,
                        seq = maxOf(localSeq, remoteSeq),
                        lastMergedAt = baseDoc!!.writtenAt,
                    ),
                )
                return notices
            }

            assertNoCredentialLeak(vaultId, result.entities, baseDoc?.entities)
            // With local seq 7 and file seq 9, the written document gets seq 10.
            val seq = maxOf(localSeq, remoteSeq) + 1L
            // The file's vault id and extra fields are kept when present, so local metadata does
            // not replace them.
            val outMeta = meta.copy(id = remoteMeta?.id ?: meta.id, extra = remoteMeta?.extra ?: meta.extra)
            val doc = PortableDoc(
                2,
                outMeta,
                result.entities,
                now,
                writer,
                seq,
                result.purged.takeIf { it.isNotEmpty() },
                baseDoc?.extra ?: emptyMap(),
            )
            // Reuse the file's KDF parameters only if they are at least as strong as the current cost.
            val kdf = opened?.kdf?.takeIf { it.n >= kdfCost.n && it.r >= kdfCost.r }
            val text = SyncContainer.seal(doc, ContainerFormat.SYNC, passphrase, kdf, kdfCost, keys, syncId = syncId)
            // The write is conditioned on the version read this round. A file changed since then
            // gives a non-OK result and another round.
            if (provider.write(text, remote?.version) == WriteResult.OK) {
                store.setSyncState(
                    vaultId,
                    store.syncState(vaultId).copy(syncId = syncId, seq = seq, lastMergedAt = now),
                )
                // Extras are dropped only after the write succeeds, because their merged content
                // is now in the new file.
                if (extras.isNotEmpty()) {
                    provider.dropExtras(extras.map { it.first })
                }
                return notices
            }
            // Another device wrote in between; start a new round.
            round++
        }
    }
}
