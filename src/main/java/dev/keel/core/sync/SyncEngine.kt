package dev.keel.core.sync

import dev.keel.core.model.SyncConfig
import dev.keel.core.model.SyncStatus
import dev.keel.core.vault.ScryptCost
import dev.keel.core.vault.VaultStore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Drives background syncing of vaults. start() connects store events and a periodic loop,
 * scheduleSoon delays per-vault work after local changes, and syncAll runs one pass per configured
 * vault. Each vault's latest result is published through status.
 */
class SyncEngine(
    private val store: VaultStore,
    private val providers: SyncProviderFactory,
    private val scope: CoroutineScope,
    private val clock: () -> Long = System::currentTimeMillis,
    kdfCost: ScryptCost = ScryptCost.STRONG,
    /** Device identity used as `writer`. */
    private val writer: String = "keel-android",
    /** Test hook: keeps caller-specified KDF costs even when they are below the minimum. */
    allowWeakKdfForTests: Boolean = false,
) {
    // Costs below N = 131072 or r = 8 are raised to STRONG unless weak costs are allowed.
    private val kdfCost = if (allowWeakKdfForTests || (kdfCost.n >= 131_072 && kdfCost.r >= 8)) kdfCost else ScryptCost.STRONG
    /**
     * Keyed by vault id. setStatus replaces a vault's entry, so the map holds only the most recent
     * status for each vault.
     */
    private val _status = MutableStateFlow<Map<String, SyncStatus>>(emptyMap())
    val status: StateFlow<Map<String, SyncStatus>> = _status.asStateFlow()

    internal val keys = KeyCache()

    private val running = ConcurrentHashMap<String, Deferred<SyncStatus>>()
    private val again: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val timers = ConcurrentHashMap<String, Job>()
    private val jobs = ArrayList<Job>()
    private val locks = ConcurrentHashMap<String, Mutex>()
    private val members = MembersSync(store, clock, writer)

    @Volatile
    private var defaultKeelIdName: () -> String = { "Keel" }

    /** One mutex per vault, created on first use. */
    private fun lock(vaultId: String): Mutex = locks.getOrPut(vaultId) { Mutex() }

    private fun isMembers(vaultId: String): Boolean = store.syncState(vaultId).mode == "members"

    private fun setStatus(s: SyncStatus): SyncStatus {
        // update retries its lambda if the value changed concurrently, so two vaults reporting at
        // the same moment do not drop each other's entry.
        _status.update { it + (s.vaultId to s) }
        return s
    }

    /**
     * A second call does nothing while jobs is non-empty. stop() clears jobs, so start() can run
     * again afterwards.
     */
    fun start() {
        if (jobs.isNotEmpty()) return
        jobs += scope.launch { store.lockEvents.collect { keys.onLockEvent(it) } }
        jobs += scope.launch { store.changes.collect { scheduleSoon(it.vaultId) } }
        jobs += scope.launch {
            // Runs until stop() cancels its job. runCatching keeps one failing pass from ending
            // the loop, and a locked store just skips that tick.
            while (true) {
                delay(SYNC_INTERVAL_MS)
                if (store.isUnlocked) runCatching { syncAll() }
            }
        }
        // Runs a first pass right away instead of waiting a full interval. This job is not added
        // to jobs, so stop() does not cancel it.
        if (store.isUnlocked) scope.launch { syncAll() }
    }

    fun stop() {
        jobs.forEach { it.cancel() }
        jobs.clear()
        // Pending delayed syncs are cancelled as well, so none of them fires after stop().
        timers.values.forEach { it.cancel() }
        timers.clear()
        keys.clear()
    }

    /**
     * After a local change to a vault with a sync config, schedule a sync
     * [SYNC_AFTER_CHANGE_MS] later; a newer change resets the timer.
     */
    internal fun scheduleSoon(vaultId: String) {
        // A missing record, or a lookup that throws, counts as having no sync config, so the
        // change is ignored.
        val cfg = runCatching { store.vaultRecord(vaultId)?.meta?.sync }.getOrNull()
        if (cfg == null || cfg is SyncConfig.None) return
        // Cancelling the earlier timer collapses a burst of changes into one sync. For example,
        // changes at 0 s, 2 s and 4 s produce a single sync at about 9 s.
        timers.remove(vaultId)?.cancel()
        timers[vaultId] = scope.launch {
            delay(SYNC_AFTER_CHANGE_MS)
            // The timer removes its own entry before syncing. A change that arrives during the
            // sync then starts a new timer instead of cancelling this running job.
            timers.remove(vaultId)
            syncVault(vaultId)
        }
    }

    /** Run a pass on every vault that has a sync config, if the store is unlocked. */
    suspend fun syncAll(): List<SyncStatus> {
        // Returns an empty list while locked, without reading any vault records.
        if (!store.isUnlocked) return emptyList()
        // Each vault's pass is launched with async in scope, so vaults sync concurrently. awaitAll
        // throws if any single pass fails.
        return store.vaults()
            .filter { it.sync != null && it.sync !is SyncConfig.None }
            .map { it.id }
            .map { id -> scope.async { syncVault(id) } }
            .awaitAll()
    }

    companion object {
        /** Quiet period after a local change before a sync runs (ms). */
        const val SYNC_AFTER_CHANGE_MS = 5_000L

        /** Background sync interval (ms). */
        const val SYNC_INTERVAL_MS = 120_000L

        private const val MAX_ATTEMPTS = 4

        private val CREDENTIAL_FIELDS = listOf("username", "password", "keyId", "identityId")
    }
}
