/*
 * Coalesces sync rounds per vault. Callers share one in-flight Deferred per vault id in running. A
 * caller that arrives during a round marks the vault in again, so one more round is chained when
 * the round completes. Rounds start lazily on the engine scope and run under the vault's lock.
 */
package dev.keel.core.sync

import dev.keel.core.model.SyncStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap

class SyncEngine(
    /** Scope that owns the per-vault round jobs. */
    private val scope: CoroutineScope,
) {

    val status: StateFlow<Map<String, SyncStatus>> = MutableStateFlow(emptyMap())
    /**
     * Entries are removed only while they still map to that exact Deferred, so a newer round's
     * entry is never dropped.
     */
    private val running = ConcurrentHashMap<String, Deferred<SyncStatus>>()
    private val again: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

    /**
     * Run one sync round for [vaultId]. If a round is already in flight, mark churn, wait for that
     * round to finish (ignoring its outcome), drop it from the in-flight map and then start or join
     * the next round.
     */
    suspend fun syncVault(
        vaultId: String,
    ): SyncStatus {
        val joined = running[vaultId]
        if (joined != null) {
            again += vaultId
            // Failure or cancellation of the earlier round is ignored here, because only its
            // completion matters.
            runCatching { joined.await() }
            running.remove(vaultId, joined)
        }
        // Passing joined as stale stops this caller from rejoining the round it just waited out.
        return startOrJoin(vaultId, joined)
    }

    /**
     * Coalesce concurrent callers onto one [round] for [vaultId]. An in-flight round is joined only
     * if it is not [stale], the deferred the caller has already waited out. The round body runs on
     * the engine scope.
     */
    private suspend fun startOrJoin(
        vaultId: String, stale: Deferred<SyncStatus>?,
    ): SyncStatus {
        val current = running[vaultId]
        if (current != null && current !== stale) return current.await()
        // With a lazy start, a Deferred that loses the putIfAbsent race below is never started, so
        // it runs no second round body.
        val launched = scope.async(start = CoroutineStart.LAZY) { round(vaultId) }
        running.putIfAbsent(vaultId, launched)?.let { return it.await() }
        // Because again.remove succeeds only once, each churn flag triggers at most one follow-up
        // round.
        launched.invokeOnCompletion {
            running.remove(vaultId, launched)
            // Churn arrived while this round was in flight: chain one more round so it converges.
            if (again.remove(vaultId)) scope.launch { startOrJoin(vaultId, null) }
        }
        launched.start()
        return launched.await()
    }

    /** Runs one sync round while holding the vault's lock. */
    private suspend fun round(vaultId: String): SyncStatus =
        lock(vaultId).withLock { roundLocked(vaultId, null) }

    companion object
}
