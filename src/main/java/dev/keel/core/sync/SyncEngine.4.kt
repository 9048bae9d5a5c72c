/*
 * Runs member-key sync rounds for shared vaults and sets a vault up for member keys. membersRound
 * publishes SYNCING, builds a provider from the config and calls members.exchange, passing a
 * legacy passphrase round when the vault is migrating. It then records lastSyncAt and publishes
 * IDLE, or publishes ERROR if anything throws. createMemberKeys checks the vault with
 * requireShared and makes sure a Keel ID exists. Under the vault's lock it refuses vaults that
 * already use member keys or locations that already hold a sync file, then creates member keys
 * under a fresh sync id and finishes with syncVault.
 */
package dev.keel.core.sync

import dev.keel.core.KeelException
import dev.keel.core.VaultLockedException
import dev.keel.core.model.SyncConfig
import dev.keel.core.model.SyncState
import dev.keel.core.model.SyncStatus
import dev.keel.core.model.VaultType
import dev.keel.core.vault.VaultStore
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.withLock
import org.bouncycastle.crypto.CryptoException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CancellationException

/**
 * Drives sync for every vault. A per-vault mutex serializes rounds.
 */
class SyncEngine(
    private val store: VaultStore,
    private val providers: SyncProviderFactory,
    /** Epoch millis for timestamps. */
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Latest sync status keyed by vault id. */
    val status: StateFlow<Map<String, SyncStatus>>,
    /** Member-key operations. */
    private val members: MembersSync,
    /**
     * Produces the display name for this device's Keel ID when one has to be created.
     */
    @Volatile private var defaultKeelIdName: () -> String = { "" },
) {
    /** One member-key round: push the pending change, pick up member changes, merge. */
    private suspend fun membersRound(
        vaultId: String, cfg: SyncConfig, pending: PendingChange?, rethrow: Boolean,
    ): SyncStatus {
        // The state is read once; its lastSyncAt is kept for the error status and decides whether
        // this counts as a first sync.
        val state = store.syncState(vaultId)
        val last = state.lastSyncAt
        setStatus(SyncStatus(vaultId, SyncState.SYNCING, last, members = true))
        var provider: SyncProvider? = null
        try {
            // A null from the factory ends the round with DISABLED instead of ERROR, and nothing
            // is exchanged.
            provider = providers.create(cfg) ?: return setStatus(
                SyncStatus(vaultId, SyncState.DISABLED, error = "This sync method is not available on Android."),
            )

            // This round is also the one-time migration: a device still on the legacy
            // passphrase model converts the shared container to member keys as part of it.
            val migratingPass = if (state.migrating == true) store.syncPassphrase(vaultId) else null
            // migration stays null unless state.migrating is true and a passphrase is stored;
            // otherwise it wraps exchange with that passphrase for members.exchange to run.
            val migration = migratingPass?.let { pass ->
                // A round on the legacy passphrase model, run with the old sync passphrase.
                val legacyRound: suspend (SyncProvider) -> List<String> = { p ->
                    exchange(vaultId, p, pass, state.lastSyncAt == null)
                }
                legacyRound
            }

            // isFirstSync is true only when no earlier round recorded lastSyncAt; the trailing
            // lambda hands each payload and remote pair to assertNoCredentialLeak.
            val spaceInfo = members.exchange(vaultId, provider, pending, isFirstSync = last == null, migration) {
                    payload, remote,
                ->
                assertNoCredentialLeak(vaultId, payload, remote)
            }

            // The migration went through; the legacy passphrase is no longer kept.
            if (state.migrating == true) store.forgetSyncPassphrase(vaultId)

            val at = clock()
            // The state is read again instead of copying the earlier snapshot, so changes the
            // store made during the exchange are kept and only lastSyncAt is replaced.
            store.setSyncState(vaultId, store.syncState(vaultId).copy(lastSyncAt = at))
            return setStatus(
                SyncStatus(
                    vaultId, SyncState.IDLE, lastSyncAt = at,
                    removedForMe = spaceInfo.ifEmpty { null }, members = true,
                ),
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general handler, so it never becomes an ERROR
            // status.
            throw e
        } catch (e: Exception) {
            // Only a MembersStateException carries an action; it is published as needsSetup.
            val action = (e as? MembersStateException)?.action
            val st = setStatus(
                SyncStatus(
                    vaultId, SyncState.ERROR, lastSyncAt = last,
                    error = describeError(e, provider?.location), needsSetup = action, members = true,
                ),
            )
            // With rethrow set, errors without an action propagate after the ERROR status is
            // published; errors with an action are only returned.
            if (rethrow && action == null) throw e
            return st
        }
    }

    // The checks run in order: unlocked, vault exists, shared type, real sync config; the first
    // failing check throws with its code.
    private fun requireShared(vaultId: String): SyncConfig {
        if (!store.isUnlocked) {
            throw VaultLockedException()
        }
        val record = store.vaultRecord(vaultId)
            ?: throw KeelException("NO_VAULT", "That vault does not exist.")
        if (record.meta.type != VaultType.SHARED) {
            throw KeelException(
                "NOT_SHARED",
                "Member keys are for shared vaults. Your personal vault syncs with its passphrase.",
            )
        }
        val cfg = record.meta.sync
        // A missing config and SyncConfig.None are both treated as no sync.
        if (cfg == null || cfg is SyncConfig.None) {
            throw KeelException("NO_SYNC", "Set up sync for this vault first.")
        }
        return cfg
    }

    // Unlike membersRound, which reports DISABLED, an unavailable provider here throws INVALID.
    private fun provider(cfg: SyncConfig): SyncProvider = providers.create(cfg) ?: throw KeelException(
        "INVALID",
        "This sync method is not available on Android. Use a folder or WebDAV.",
    )

    /** This vault's members, or null when they cannot be read. */
    fun members(vaultId: String): MembersInfo? = runCatching { members.info(vaultId) }.getOrNull()

    /** Set this vault up for member keys: make a Keel ID, write the sync file, push. */
    @Throws(KeelException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, CryptoException::class)
    suspend fun createMemberKeys(vaultId: String): SyncStatus {
        val cfg = requireShared(vaultId)
        // The Keel ID is ensured before the lock is taken; defaultKeelIdName supplies the name
        // only if one has to be created.
        val local = store.ensureKeelId(defaultKeelIdName())
        lock(vaultId).withLock {
            if (isMembers(vaultId)) {
                throw KeelException("ALREADY", "This vault already uses member keys.")
            }
            // A non-null read means a file already exists at the location, so creation stops
            // rather than write over it.
            if (provider(cfg).read() != null) {
                throw KeelException(
                    "FILE_EXISTS",
                    "There is already a sync file there. Join it, or choose another location.",
                )
            }
            val spaceId = SyncContainer.newSyncId()
            members.create(vaultId, local, spaceId, rotate = false, currentPassphrase = null)
        }
        // The first push goes through syncVault after the withLock block has returned.
        return syncVault(vaultId)
    }
}
