/*
 * SyncEngine sets up syncing for each vault on top of a VaultStore and a SyncProviderFactory, and
 * keeps each vault's latest SyncStatus in a state flow keyed by vault id. configure needs an
 * unlocked store and an existing vault. It checks the target through a provider, then writes the
 * config, passphrase and a fresh or trimmed sync state. It ends by handing off to syncVault or
 * createMemberKeys, or by setting a status directly.
 */
package dev.keel.core.sync

import dev.keel.core.KeelException
import dev.keel.core.VaultLockedException
import dev.keel.core.members.MembersContainer
import dev.keel.core.model.SyncConfig
import dev.keel.core.model.SyncState
import dev.keel.core.model.SyncStatus
import dev.keel.core.model.VaultType
import dev.keel.core.vault.SyncStateRecord
import dev.keel.core.vault.VaultStore
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

class SyncEngine(
    private val store: VaultStore,
    engineFilesDir: File,
    appVersion: String,
) {
    /**
     * create returns null for a config kind that has no provider, which configure turns into
     * INVALID.
     */
    private val providers = SyncProviderFactory(engineFilesDir, appVersion)

    /**
     * Disabling a vault removes its entry from this map.
     */
    private val _status = MutableStateFlow<Map<String, SyncStatus>>(emptyMap())

    /**
     * Supplies the device name used when the Keel ID is created during a
     * member-key setup.
     */
    @Volatile
    private var defaultKeelIdName: () -> String = { "Keel" }

    /**
     * Configure sync for a vault: persist the config and sync passphrase, then
     * (unless disabled) run an immediate sync.
     *
     * With [memberKeys], a shared vault is switched to member keys instead of a
     * sync passphrase: an existing members file at the target is adopted,
     * otherwise new member keys are created.
     */
    suspend fun configure(
        vaultId: String,
        config: SyncConfig,
        passphrase: String?,
        memberKeys: Boolean = false,
    ): SyncStatus {
        if (!store.isUnlocked()) throw VaultLockedException()
        val rec =
            store.vaultRecord(vaultId) ?: throw KeelException("NO_VAULT", "That vault does not exist.")
        val current = rec.meta.sync

        // Member-key mode for shared vaults.
        if (memberKeys && config !is SyncConfig.None) {
            if (rec.meta.type != VaultType.SHARED) {
                throw KeelException(
                    "NOT_SHARED",
                    "Member keys are for shared vaults. Your personal vault syncs with its passphrase.",
                )
            }
            // The provider is created and read before any store write, so a rejected target leaves
            // the stored config untouched.
            val provider = providers.create(config) ?: throw KeelException(
                "INVALID",
                "This sync method is not available on Android. Use a folder or WebDAV.",
            )
            // An existing file at the target must already be a members file (version 3).
            val doc = provider.read()
            // A null doc means nothing is at the target yet, so new member keys are created; a doc
            // that peeks as version 2 is rejected.
            if (doc != null && MembersContainer.peekVersion(doc.text) != 3) {
                throw KeelException(
                    "PASSPHRASE_REQUIRED",
                    "The file there is protected with a sync passphrase. Join it with the passphrase first; then you can move it to member keys.",
                )
            }
            // The Keel ID is ensured before the config is written, named by the current
            // defaultKeelIdName supplier.
            store.ensureKeelId(defaultKeelIdName())
            // The config, passphrase and state change together under the vault's lock.
            lock(vaultId).withLock {
                store.setSyncConfig(vaultId, config, null)
                store.forgetSyncPassphrase(vaultId)
                store.setSyncState(vaultId, SyncStateRecord())
            }
            // Adopt an existing members file, otherwise create new member keys.
            return if (doc != null) setStatus(noPassphraseStatus(vaultId, config))
            else createMemberKeys(vaultId)
        }

        if (config !is SyncConfig.None) {
            if (providers.create(config) == null) {
                throw KeelException(
                    "INVALID",
                    "This sync method is not available on Android. Use a folder or WebDAV.",
                )
            }
            // An empty string fails here too, so a null passphrase is the only way to keep the
            // stored one.
            if (passphrase != null && passphrase.length < 8) {
                throw KeelException("WEAK_PASSWORD", "Use at least 8 characters for the sync passphrase.")
            }
            // Null is accepted only when the store already holds a passphrase for this vault.
            if (passphrase.isNullOrEmpty() && store.syncPassphrase(vaultId) == null) {
                throw KeelException(
                    "PASSPHRASE_REQUIRED",
                    "Choose a sync passphrase. Every device that syncs this vault needs the same passphrase.",
                )
            }
        }

        val configChanged = current != config
        // With an unchanged config, the state is reset only when a members vault gets a new passphrase.
        val resetSyncState = configChanged || (isMembers(vaultId) && !passphrase.isNullOrEmpty())
        store.setSyncConfig(vaultId, config, passphrase)
        if (resetSyncState) {
            // Start over with fresh sync state.
            store.setSyncState(vaultId, SyncStateRecord())
        } else if (!passphrase.isNullOrEmpty()) {
            store.setSyncState(vaultId, store.syncState(vaultId).copy(fileId = null))
        }

        // None drops the vault's status entry before setting DISABLED, and skips the provider
        // checks above.
        if (config is SyncConfig.None) {
            _status.update { it - vaultId }
            return setStatus(SyncStatus(vaultId, SyncState.DISABLED))
        }
        // Any other config runs a sync at once and returns its status.
        return syncVault(vaultId)
    }

}
