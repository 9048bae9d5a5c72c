/*
 * Runs membership changes for shared vaults that use member keys, one sync round per change, and
 * opens remote sync containers. Each public operation first checks that the vault is shared, then
 * does all its work while holding the lock returned by lock(vaultId), so two locked operations on
 * the same vault never interleave. Each round goes through roundLocked, and requireIdle turns any
 * resulting status other than IDLE into a KeelException. The status flow is shared with
 * MembersSync and holds the last known status for each vault.
 */
package dev.keel.core.sync

import dev.keel.core.KeelException
import dev.keel.core.VaultMismatchException
import dev.keel.core.members.KeelIds
import dev.keel.core.members.MembersContainer
import dev.keel.core.model.SyncState
import dev.keel.core.model.SyncStatus
import dev.keel.core.model.VaultType
import dev.keel.core.vault.SyncStateRecord
import dev.keel.core.vault.VaultRecord
import dev.keel.core.vault.VaultStore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncEngine(
    private val store: VaultStore,
    private val providerFactory: (StorageKind) -> StorageProvider,
    private val lock: KeelLock,
) {
    private val mutexes = ConcurrentHashMap<String, Mutex>()
    private val pending = ConcurrentHashMap<String, PendingChange>()
    /**
     * Last known status per vault id; upgradeKeelId returns this value when it runs no round.
     */
    private val status: StateFlow<Map<String, SyncStatus>> = MutableStateFlow(emptyMap())

    internal val keys = KeyCache()

    /**
     * Shares this engine's store, key cache and status flow.
     */
    private val members = MembersSync(store, keys, status)

    /** Supplies the name for a new Keel ID when none is known. */
    @Volatile
    var defaultKeelIdName: () -> String = { "Keel user" }

    suspend fun removeMember(vaultId: String, memberId: String): SyncStatus {
        requireShared(vaultId)
        // The member-key check and the round run under the same lock, so no other locked operation
        // on this vault can run between them.
        return lock(vaultId).withLock {
            if (!isMembers(vaultId)) {
                throw KeelException("NOT_MEMBER_KEYS", "This vault does not use member keys yet.")
            }
            roundLocked(vaultId, PendingChange.Remove(memberId), rethrow = true).requireIdle()
        }
    }

    /**
     * Replace this user's Keel IDs on an older suite with a new one. The new
     * ID is added to the vault before any old one is removed.
     */
    suspend fun upgradeKeelId(vaultId: String): SyncStatus {
        requireShared(vaultId)
        return lock(vaultId).withLock {
            // Reads the member list again on each call, so a check made after a round sees what
            // that round changed.
            fun membersOf(): List<MemberInfo> =
                members.info(vaultId)?.members ?: emptyList()

            if (!isMembers(vaultId)) {
                throw KeelException("NOT_MEMBER_KEYS", "This vault does not use member keys yet.")
            }
            // The new identity is named by defaultKeelIdName, which can be replaced at any time.
            val newIdentity = store.upgradeKeelId(defaultKeelIdName())
            // Member ids of the Keel IDs on a suite below the new one.
            val stale = store
                .keelIds()
                .filter { it.suite < newIdentity.suite }
                .map { it.memberId }
                .toSet()
            var last = status.value[vaultId] ?: SyncStatus(vaultId, SyncState.IDLE)
            val old = membersOf().filter { it.id in stale }
            // No Keel ID on an older suite is a member of this vault, so no round runs.
            if (old.isEmpty()) return@withLock last // no old ID is a member of this vault

            // 1. Invite the new ID first, unless it is already a member.
            if (membersOf().none { it.id == newIdentity.memberId }) {
                val address = KeelIds.decodeText(newIdentity.text())
                // The new ID takes the name of the first old member; if that name is "", it takes
                // the new identity's own name.
                val name = old.first().name.ifEmpty { newIdentity.name }
                last = roundLocked(vaultId, PendingChange.Invite(address, name), rethrow = true).requireIdle()
                // A round can end IDLE and still not add the ID. Failing here, before any removal,
                // leaves the old IDs in place.
                if (membersOf().none { it.id == newIdentity.memberId }) {
                    throw KeelException(
                        "SYNC_FAILED",
                        "Your new Keel ID could not be added. Sync the vault, then try again.",
                    )
                }
            }
            // 2. Then remove each old ID that is still a member, one round at a time.
            for (oldMember in old) {
                // Skips old IDs that are no longer members, so a repeated upgrade does not send a
                // remove for an ID that is already gone.
                if (membersOf().any { it.id == oldMember.id }) {
                    last =
                        roundLocked(
                                vaultId,
                                PendingChange.Remove(oldMember.id),
                                rethrow = true,
                            )
                            .requireIdle()
                }
            }
            last
        }
    }

    /**
     * Example: a status of FAILED with a null action and a null message throws
     * KeelException("SYNC_FAILED", "Sync failed.").
     */
    private fun SyncStatus.requireIdle(): SyncStatus {
        if (state != SyncState.IDLE) {
            throw KeelException(action ?: "SYNC_FAILED", message ?: "Sync failed.")
        }
        return this
    }

    /**
     * memberCredentials is either true or null, so both false and null are left out; any type
     * other than SHARED is written as "personal".
     */
    private fun portableMeta(r: VaultRecord) =
        PortableVaultMeta(
            id = r.meta.id,
            name = r.meta.name,
            type = if (r.meta.type == VaultType.SHARED) "shared" else "personal",
            color = r.meta.color,
            memberCredentials = if (r.meta.memberCredentials == true) true else null,
            updatedAt = r.updatedAt,
        )

    // --- Internals ---

    /**
     * Decrypt a remote sync container. A members container is rejected with
     * [MembersSync.movedMessage].
     */
    @Throws(VaultMismatchException::class, MembersStateException::class)
    private suspend fun openRemote(
        text: String,
        passphrase: String,
        state: SyncStateRecord,
        location: String,
    ): SyncContainer.Opened {
        // Version 3 marks a members container.
        if (MembersContainer.peekVersion(text) == 3) {
            // This check runs before any decryption, so a members container never reaches
            // SyncContainer.open.
            throw members.movedMessage(text)
        }
        val opened = SyncContainer.open(text, ContainerFormat.SYNC, passphrase, keys, state.syncId)
        // A file older than version 2 is not tied to a vault, so it is not
        // used for a vault that already has a sync id.
        if (opened.version < 2 && state.syncId != null) {
            throw VaultMismatchException(
                "$location was replaced by a file in the old format that is not tied to this vault. Keel did not use it. " +
                    "If you restored it on purpose, turn sync off and on again for this vault."
            )
        }
        return opened
    }

}
