/*
 * Runs one sync round for a vault and turns every outcome into a SyncStatus that is published
 * through setStatus and returned. The checks run in a fixed order: the store must be unlocked with
 * a readable record, sync must be configured, members vaults go to their own round, then a
 * passphrase and a provider are required before the exchange. A successful exchange stamps
 * lastSyncAt from the injected clock and attaches warnings, including reuse of the passphrase by
 * other vaults. Failures become ERROR statuses; cancellation is rethrown.
 */
package dev.keel.core.sync

import dev.keel.core.members.MembersContainer
import dev.keel.core.model.SyncConfig
import dev.keel.core.model.SyncState
import dev.keel.core.model.SyncStatus
import dev.keel.core.vault.VaultStore
import java.util.concurrent.CancellationException

/**
 * The sync engine: runs sync rounds for vaults and reports the observable [SyncStatus].
 *
 * `members` vaults run their own round (see `MembersSync`); all other vaults exchange with the
 * provider built from their [SyncConfig], using the vault's sync passphrase.
 *
 * Time is injected via [clock].
 */
class SyncEngine(
    private val store: VaultStore,
    private val providers: SyncProviderFactory,
    private val clock: () -> Long,
    private val members: MembersSync,
) {

    // ── a single round ───────────────────────────────────────────────────────

    /**
     * One sync round for [vaultId]; updates and returns the observable [SyncStatus]. Ordinary sync
     * failures are reported as status instead of thrown; cancellation is rethrown.
     */
    private suspend fun roundLocked(vaultId: String, pending: PendingChange, rethrow: Boolean = false): SyncStatus {
        // A locked store and a record lookup that throws both end up as a null record, so both
        // give the same ERROR status.
        val record = if (store.isUnlocked()) runCatching { store.vaultRecord(vaultId) }.getOrNull() else null
        if (record == null) {
            return setStatus(SyncStatus(vaultId, SyncState.ERROR, message = "Unlock the vault to sync."))
        }
        val sync = record.meta.sync
        if (sync == null || sync is SyncConfig.None) {
            return setStatus(SyncStatus(vaultId, SyncState.DISABLED))
        }
        // The rethrow flag is only passed on to the members round; the ordinary path below never
        // uses it.
        if (isMembers(vaultId)) {
            return membersRound(vaultId, sync, pending, rethrow)
        }
        val passphrase = store.syncPassphrase(vaultId)
            ?: return setStatus(noPassphraseStatus(vaultId, sync))
        val lastSyncAt = store.syncState(vaultId).lastSyncAt
        // SYNCING is published before the provider is built, and it keeps the previous lastSyncAt
        // so observers still see the last good time.
        setStatus(SyncStatus(vaultId, SyncState.SYNCING, lastSyncAt))
        var provider: SyncProvider? = null
        try {
            provider = providers.create(sync)
                ?: return setStatus(
                    SyncStatus(vaultId, SyncState.DISABLED, message = "This sync method is not available on Android."),
                )
            // lastSyncAt == null marks a vault that has never synced. The returned warnings list
            // must be mutable because the passphrase check may add to it.
            val warnings = exchange(vaultId, provider, passphrase, lastSyncAt == null)
            // Other synced vaults that share this vault's passphrase.
            val sharing = store.vaults()
                .filter {
                    // A vault counts only if it has its own active sync config and an equal
                    // passphrase. For example, if vaults A and B share one, syncing A warns with
                    // "B".
                    it.id != vaultId && it.sync != null && it.sync !is SyncConfig.None &&
                        store.syncPassphrase(it.id) == passphrase
                }
                .map { "\"${it.name}\"" }
            if (sharing.isNotEmpty()) {
                warnings.add(
                    "This vault uses the same sync passphrase as ${sharing.joinToString(", ")}. " +
                        "Anyone who knows it can read both. Choose a different passphrase for one of them.",
                )
            }
            val now = clock()
            // lastSyncAt is written only after the exchange succeeds, and copy leaves the other
            // sync-state fields unchanged.
            store.setSyncState(vaultId, store.syncState(vaultId).copy(lastSyncAt = now))
            // An empty warnings list is reported as null.
            return setStatus(SyncStatus(vaultId, SyncState.IDLE, now, warnings = warnings.ifEmpty { null }))
        } catch (e: CancellationException) {
            throw e
        } catch (e: MembersStateException) {
            return setStatus(SyncStatus(vaultId, SyncState.ERROR, lastSyncAt, e.message, action = e.action))
        } catch (e: Exception) {
            // provider is still null if create threw, so the error text gets no location.
            return setStatus(SyncStatus(vaultId, SyncState.ERROR, lastSyncAt, describeError(e, provider?.location)))
        }
    }

    // ── internals ─────────────────────────────────────────────────────────────

    private suspend fun noPassphraseStatus(vaultId: String, cfg: SyncConfig): SyncStatus {
        val note = "Enter the sync passphrase for this vault."
        // A vault whose remote already holds the members format gets its move message instead.
        // Any failure falls back to the plain note.
        val movedText = try {
            // The remote is read without a passphrase, and any failure just leads to the plain
            // note.
            providers.create(cfg)?.read()?.text
        } catch (e: Throwable) {
            null
        }
        if (movedText != null && MembersContainer.peekVersion(movedText) == 3) {
            val e = members.movedMessage(movedText)
            return SyncStatus(vaultId, SyncState.ERROR, message = e.message, action = e.action)
        }
        return SyncStatus(vaultId, SyncState.ERROR, message = note)
    }
}
