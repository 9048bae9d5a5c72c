/*
 * Manages port forwards, each on its own SSH connection, and publishes every forward's latest
 * status in one map keyed by forward id. `start` checks the rule, its type and, for a vault
 * directory, trust approval. It then connects, starts the forward and launches a watcher that
 * copies each status change into the map. `stop`, `stopAll` and `pruneDeleted` remove entries from
 * `running` and close their connection. A mutex keeps `start` and `stop` from running at the same
 * time.
 */
package dev.keel.core.forward

import dev.keel.core.ssh.ConnectOptions
import dev.keel.core.ssh.ConnectTarget
import dev.keel.core.ssh.SshConnection
import dev.keel.core.ssh.SshConnector
import dev.keel.core.ssh.Trust
import dev.keel.core.ssh.TrustGate
import dev.keel.core.ssh.VaultDirectory
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owner of running port forwards. Each forward opens its own SSH connection through
 * [SshConnector], and its status is mirrored into [statuses] while it runs.
 */
class ForwardManager(
    private val connector: SshConnector,
    private val scope: CoroutineScope,
) {
    /**
     * Holds what one forward owns; whoever removes an entry from `running` must cancel the
     * watcher, stop the forward and close the connection.
     */
    private class Running(val conn: SshConnection, val forward: ActiveForward, val watcher: Job)

    /**
     * Makes the check of `running` and the later insert or removal in `start` and `stop` happen as
     * one step, so two starts of the same id cannot both connect.
     */
    private val mutex = Mutex()
    /**
     * Concurrent because `autoStart`, `stopAll` and `pruneDeleted` read it without holding the
     * mutex.
     */
    private val running = ConcurrentHashMap<String, Running>()
    private val _statuses = MutableStateFlow<Map<String, ForwardStatus>>(emptyMap())
    val statuses: StateFlow<Map<String, ForwardStatus>> = _statuses.asStateFlow()

    /**
     * Trust gate for a shared vault's forwards, built on first use. Null when the
     * connector's directory is not a [VaultDirectory].
     */
    private val gate: TrustGate? by lazy {
        (connector.directory as? VaultDirectory)?.let { TrustGate(it.store, connector.prompter) }
    }

    private fun set(s: ForwardStatus) {
        // Replaces only this forward's entry; `update` retries if another writer changed the map
        // first.
        _statuses.update { it + (s.forwardId to s) }
    }

    /**
     * (Re)start [forwardId]. Idempotent: an already-running forward is left untouched; a
     * previous instance that is stuck or dead is torn down first. Resolves the forward and
     * its host from the current directory. Connection failures are reported as an ERROR
     * status rather than thrown, so callers can simply render the result.
     */
    suspend fun start(
        forwardId: String,
        interactive: Boolean = true,
        askTrust: Boolean = true,
    ): ForwardStatus = mutex.withLock {
        val existing = running[forwardId]
        // Only RUNNING counts as live; a forward still STARTING or in ERROR falls through and is
        // torn down.
        if (existing != null && existing.forward.status.value.state == ForwardState.RUNNING) {
            return@withLock existing.forward.status.value
        }
        // Clear any prior (stuck / dead) instance before re-starting.
        running.remove(forwardId)?.let {
            // The old watcher is cancelled first so late statuses cannot overwrite the new ones;
            // `runCatching` lets the connection close even if stopping throws.
            it.watcher.cancel(); runCatching { it.forward.stop() }; it.conn.close()
        }

        val f = connector.directory.forward(forwardId)
        if (f == null) {
            return@withLock ForwardStatus(forwardId, ForwardState.ERROR, "This port forwarding rule no longer exists.")
                .also { set(it) }
        }
        // A forward of an unknown type is kept but never started.
        if (f.unknownType != null) {
            return@withLock ForwardStatus(
                forwardId, ForwardState.ERROR,
                "This port forward uses a type that this version of Keel doesn't know. Update Keel to start it.",
            ).also { set(it) }
        }
        // Trust gate (vault directory only). A forward that needs approval is prompted for
        // only when both interactive and askTrust are set; otherwise, or without a gate,
        // it is refused.
        val dir = connector.directory as? VaultDirectory
        if (dir != null) {
            val ask = interactive && askTrust
            val host = dir.host(f.hostId)
            // When the host is missing, the raw host id is used as the address in the trust item.
            val addr = host?.address ?: f.hostId
            val item = Trust.forwardItem(dir.store, f, addr)
            // A null item means nothing needs approval; without a gate, `check` is never called
            // and the forward is refused.
            val allowed = item == null ||
                gate?.check(listOf(item), ask, "start the port forward \"${f.label}\"") == true
            if (!allowed) {
                val msg = if (ask) {
                    "Not started: you did not allow this port forward from the shared vault."
                } else {
                    "Not started automatically: this port forward comes from a shared vault " +
                        "and needs your approval. Start it once to review it."
                }
                return@withLock ForwardStatus(forwardId, ForwardState.ERROR, msg).also { set(it) }
            }
        }
        set(ForwardStatus(forwardId, ForwardState.STARTING))

        var conn: SshConnection? = null
        try {
            val c = connector.connect(ConnectTarget.Saved(f.hostId), ConnectOptions(interactive = interactive))
            conn = c
            val active = c.startForward(ForwardSpec.of(f), forwardId, interactive)
            // Lives until `stop` or a later restart cancels it.
            val watcher = scope.launch { active.status.collect { set(it) } }
            running[forwardId] = Running(c, active, watcher)
            active.status.value
        } catch (ce: CancellationException) {
            // Cancellation is rethrown rather than turned into an ERROR status, so callers see the
            // coroutine cancelled.
            conn?.close(); throw ce
        } catch (e: Exception) {
            // `conn` is still null when `connect` itself failed, so nothing is closed in that
            // case.
            conn?.close()
            val m = e.message
            ForwardStatus(forwardId, ForwardState.ERROR, m)
                .also { set(it) }
        }
    }

    /** Tear down [forwardId], leaving it STOPPED. No-op when it isn't running. */
    suspend fun stop(forwardId: String) = mutex.withLock {
        val r = running.remove(forwardId) ?: return@withLock
        // The watcher is still active here and may publish the forward's final status; the STOPPED
        // status set afterwards overwrites it.
        r.forward.stop()
        r.watcher.cancel()
        r.conn.close()
        set(r.forward.status.value.let { it.copy(it.forwardId, ForwardState.STOPPED, it.message, 0) })
    }

    /**
     * Start every forward in the vault marked `autoStart` that isn't already running.
     * These starts are non-interactive, so forwards that need trust approval are refused
     * with an error status instead of prompting.
     */
    suspend fun autoStart() {
        val dir = connector.directory as? VaultDirectory ?: return
        // If reading the forwards fails, nothing is started.
        val auto = runCatching { dir.store.forwards() }.getOrDefault(emptyList())
            .filter { it.autoStart == true }
        for (f in auto) {
            // This check is made without the lock; `start` repeats it under the mutex.
            if (running[f.id] == null) start(f.id, interactive = false, askTrust = false)
        }
    }

    /** Stop every running forward. */
    suspend fun stopAll() {
        // The keys are copied first because each `stop` removes its entry while the loop runs.
        for (id in running.keys.toList()) stop(id)
    }

    /**
     * Stop every running forward whose rule is gone from the current directory or is
     * marked deleted. Does nothing while the vault is locked.
     */
    suspend fun pruneDeleted() {
        val dir = connector.directory
        // Only a vault directory can be locked; any other directory is always pruned.
        val locked = (dir as? VaultDirectory)?.store?.status?.value?.locked == true
        if (locked) return
        for (id in running.keys.toList()) {
            val f = dir.forward(id)
            if (f == null || f.deleted == true) stop(id)
        }
    }
}
