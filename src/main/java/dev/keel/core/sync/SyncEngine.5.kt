/*
 * Handles the member-key lifecycle of shared vaults: upgrading a passphrase vault, previewing and
 * joining a remote vault, and inviting members. Each call first checks the vault with
 * requireShared. The calls that change keys then hold the lock for that vault id while they check
 * member-key state, hand the key work to a MembersSync built on the same VaultStore, and finish
 * with a roundLocked sync round whose status is returned.
 */
package dev.keel.core.sync

import dev.keel.core.KeelException
import dev.keel.core.members.KeelIds
import dev.keel.core.model.SyncState
import dev.keel.core.model.SyncStatus
import dev.keel.core.vault.VaultStore
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.withLock

class SyncEngine(
    private val store: VaultStore,
) {
    /** One status entry per vault. */
    val status: StateFlow<Map<String, SyncStatus>>

    private val members = MembersSync(store)

    /** Name given to this device's Keel ID when one has to be created. */
    @Volatile
    private var defaultKeelIdName: () -> String = { "" }

    /**
     * Opt an existing shared vault into member keys (one-time upgrade).
     * Runs a passphrase round first, then creates the members manifest
     * and runs one more round.
     */
    suspend fun migrateToMemberKeys(vaultId: String): SyncStatus {
        requireShared(vaultId)
        // The Keel ID is ensured before the lock is taken, so it exists when the manifest is
        // created with this device as admin.
        val me = store.ensureKeelId(defaultKeelIdName())
        return lock(vaultId).withLock {
            if (isMembers(vaultId)) {
                throw KeelException("ALREADY", "This vault already uses member keys.")
            }
            // The passphrase round has to end idle before member keys are set up.
            val pre = roundLocked(vaultId, null)
            if (pre.state != SyncState.IDLE) {
                throw KeelException(
                    "SYNC_FAILED",
                    pre.message ?: "Sync the vault with its passphrase first.",
                )
            }
            val rec = store.syncState(vaultId)
            val syncId =
                rec.syncId ?: throw KeelException("SYNC_FAILED", "Sync the vault with its passphrase first.")
            // The member-key sequence starts from the seq that the passphrase round just left in
            // the stored sync state.
            members.create(vaultId, me, syncId, selfAdmin = true, startSeq = rec.seq)
            // One more round with the member keys in place.
            roundLocked(vaultId, null)
        }
    }

    /**
     * Preview a member-key vault from its provider without joining.
     * The caller decides whether to [join].
     */
    suspend fun previewJoin(vaultId: String): JoinPreview {
        val cfg = requireShared(vaultId)
        // This ensures the device has a Keel ID even though the preview does not use it.
        store.ensureKeelId(defaultKeelIdName())
        return members.preview(provider(cfg))
    }

    /** Join a remote member-key vault as **this device's** Keel ID. */
    suspend fun join(
        vaultId: String,
        head: String?,
    ): SyncStatus {
        val cfg = requireShared(vaultId)
        return lock(vaultId).withLock {
            // Joining and the round that follows run under one hold of the lock.
            members.join(vaultId, provider(cfg), head)
            // One round after joining.
            roundLocked(vaultId, null)
        }
    }

    /**
     * Invite a member by their Keel ID; optional display [name] override.
     * The round's status goes through [requireIdle] before it is returned.
     */
    suspend fun invite(
        vaultId: String,
        keelIdText: String,
        name: String? = null,
    ): SyncStatus {
        requireShared(vaultId)
        val invited = KeelIds.decodeText(keelIdText)
        // If the cleaned name is empty, the label falls back to the invited raw name and then to
        // "Member".
        val label = KeelIds.cleanName(name ?: invited.name).ifEmpty { invited.name.ifEmpty { "Member" } }
        return lock(vaultId).withLock {
            if (!isMembers(vaultId)) {
                throw KeelException("NOT_MEMBER_KEYS", "This vault does not use member keys yet.")
            }
            // With rethrow set, round failures propagate instead of becoming a status, and
            // requireIdle then checks whatever status does come back.
            requireIdle(roundLocked(vaultId, PendingChange.Invite(invited, label), rethrow = true))
        }
    }
}
