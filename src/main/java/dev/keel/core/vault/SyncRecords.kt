/*
 * Reads and updates the stored sync memory for a pair of folder ends through a VaultStore, leaving
 * the codec and merge rules to SyncRecord. Both read and note first order the two ends, so either
 * argument order maps to one record id. They flip the per-file pairs whenever that ordering
 * swapped the ends. read only looks up, while note reads, merges a finished sync's changes, then
 * writes or deletes the record.
 */
package dev.keel.core.vault

import dev.keel.core.sftp.FolderSync
import dev.keel.core.sftp.SyncRecord

/**
 * The store-backed reading/writing of per-pair sync records. The pure [SyncRecord] owns
 * identity/ordering/codec/applying; this object does the store operations.
 *
 * Each pair is its own record: added on the first note, replaced on each later one, and removed
 * when no tracked files remain.
 */
object SyncRecords {

    /** The [SyncRecord.End] for an SFTP host's folder — `host:<hostId>` with the cleaned path. */
    fun end(hostId: String, path: String): SyncRecord.End = SyncRecord.End("host:$hostId", SyncRecord.cleanPath(path))

    /**
     * The per-file snapshot for the ends [a] and [b], flipped back into [a]'s frame when the ordering
     * swapped them. A failed store lookup is treated as no record. Read-only.
     */
    fun read(store: VaultStore, a: SyncRecord.End, b: SyncRecord.End): Map<String, SyncRecord.Pair4> {
        // Ordering makes read(a, b) and read(b, a) reach the same record id, and flipped tells
        // whether the pairs must be turned back into a's frame.
        val (x, y, flipped) = SyncRecord.orderEnds(a, b)
        // Any exception from the lookup becomes null here, unlike in note, where the same lookup
        // failing propagates to the caller.
        val rec = runCatching { store.syncRecord(SyncRecord.recordId(x, y)) }.getOrNull()
        val map = SyncRecord.filesOf(rec)
        return if (flipped) map.mapValues { (_, p) -> p.flip() } else map
    }

    /**
     * Update the pair's memory from a completed sync: apply [done]'s remember/gone (normalised into the
     * ordered ends) to the stored record, then replace or remove the record. Returns the number of
     * tracked files.
     */
    suspend fun note(store: VaultStore, a: SyncRecord.End, b: SyncRecord.End, done: FolderSync.Done): Int {
        val (x, y, flipped) = SyncRecord.orderEnds(a, b)
        val id = SyncRecord.recordId(x, y)
        val old = SyncRecord.filesOf(store.syncRecord(id))
        // Null entries in remember stay null, and only non-null pairs are flipped into the stored
        // frame.
        val rem = if (flipped) done.remember.mapValues { (_, p) -> p?.flip() } else done.remember
        val merged = SyncRecord.applyChanges(old, rem, done.gone) ?: return old.size  // null: the stored record is left as it is
        if (merged.isEmpty()) store.removeSyncRecord(id)
        else store.putSyncRecord(SyncRecord.toRecord(id, x, y, merged))
        return merged.size
    }
}
