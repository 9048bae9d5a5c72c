/*
 * Parses known_hosts text and drops pins that are already stored or repeated within the text. It
 * wraps the rest as vault records and writes them in one batch. import only narrows the summary to
 * its added count, and the lock check runs before any parsing.
 */
package dev.keel.core.importers

import dev.keel.core.VaultLockedException
import dev.keel.core.keys.KnownHosts
import dev.keel.core.keys.KnownHostsParse
import dev.keel.core.model.EntityCodec
import dev.keel.core.model.FieldValidation
import dev.keel.core.model.KnownHost
import dev.keel.core.vault.ChangeSource
import dev.keel.core.vault.VaultStore

/**
 * Upsert parsed `known_hosts` lines into the vault, deduping on
 * `(host, port, keyType, publicKey)`.
 */
object KnownHostsImporter {

    fun parse(text: String): KnownHostsParse = KnownHosts.parse(text)

    /**
     * Dedup, project, and upsert [text]; returns the number of entries added.
     * Throws [VaultLockedException] when the vault is locked.
     */
    @Throws(VaultLockedException::class)
    suspend fun import(store: VaultStore, text: String, vaultId: String = "personal"): Int =
        importWithSummary(store, text, vaultId).added

    /**
     * Import [text] and report how the file reconciled with the vault:
     * entries added ([Summary.added]), parsed entries not added
     * ([Summary.alreadySaved]), and parser warnings ([Summary.unreadable]).
     */
    @Throws(VaultLockedException::class)
    suspend fun importWithSummary(store: VaultStore, text: String, vaultId: String = "personal"): Summary {
        // Refuse up front when the vault is locked.
        if (!store.isUnlocked()) throw VaultLockedException()
        fun identity(host: String, port: Int, keyType: String, publicKey: String) =
            "$host\u0000$port\u0000$keyType\u0000$publicKey"

        val parsed = parse(text)
        // Every pin already stored, so re-imports do not duplicate them; the
        // set also drops duplicates within the file itself.
        val seen = store.knownHosts()
            .mapTo(HashSet()) { identity(it.host, it.port, it.keyType, it.publicKey) }
        // seen.add returns false for a repeat, so only the first copy passes. Keys are added
        // before validation, so a repeat of an entry that later fails validation is dropped too.
        val fresh = parsed.entries
            .filter { e -> seen.add(identity(e.host, e.port, e.keyType, e.publicKey)) }
            .map {
                KnownHost(
                    vaultId = vaultId,
                    host = it.host,
                    port = it.port,
                    keyType = it.keyType,
                    publicKey = it.publicKey,
                    fingerprint = it.fingerprint,
                )
            }
            // Drop entries whose encoded form fails field validation.
            .filter { FieldValidation.entityProblem(EntityCodec.encode(it)) == null }
        // Skipping the call when nothing is new avoids an empty write, and IMPORT tags the
        // change's origin.
        if (fresh.isNotEmpty()) store.upsertAll(fresh, ChangeSource.IMPORT)
        // alreadySaved covers every parsed entry not added, including repeats in the file and
        // entries that fail validation. Example: 5 parsed, 2 already stored and 1 invalid give
        // added 2 and alreadySaved 3.
        return Summary(
            added = fresh.size,
            alreadySaved = parsed.entries.size - fresh.size,
            unreadable = parsed.warnings.size,
        )
    }

    /** Reconciliation counts for [importWithSummary]. */
    data class Summary(val added: Int, val alreadySaved: Int, val unreadable: Int)
}
