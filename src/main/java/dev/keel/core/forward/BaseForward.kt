package dev.keel.core.forward

import dev.keel.core.ssh.SshConnection
import dev.keel.core.ssh.blockingCall
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * Common status and teardown machinery for every forward kind.
 *
 * Once running, a watcher on the connection's `disconnected` flow fails the
 * forward if the connection drops, so a dead session never silently swallows
 * traffic.
 */
abstract class BaseForward(
    protected val conn: SshConnection,
    final override val spec: ForwardSpec,
    private val id: String,
) : ActiveForward {

    protected val _status = MutableStateFlow(ForwardStatus(id, ForwardState.STARTING))
    override val status: StateFlow<ForwardStatus> = _status.asStateFlow()
    protected val open = AtomicInteger()
    protected val total = AtomicLong()

    private val watchScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile protected var stopped = false

    protected fun publish() {
        _status.update { it.copy(connections = open.get().coerceAtLeast(0), totalConnections = total.get()) }
    }

    protected fun opened() {
        total.incrementAndGet()
        open.incrementAndGet()
        publish()
    }

    protected fun closedOne() {
        open.decrementAndGet()
        publish()
    }

    /** Call once the local listener is bound and accepting. */
    protected fun running(port: Int) {
        _status.value = ForwardStatus(id, ForwardState.RUNNING, null, open.get(), total.get(), port)
        watchScope.launch {
            conn.disconnected.first { it }
            if (!stopped) fail("The SSH connection to ${conn.target.label} was lost.")
        }
    }

    protected fun fail(message: String) {
        if (stopped) return
        stopped = true
        _status.update { it.copy(state = ForwardState.ERROR, message = message, connections = 0) }
        release()
        watchScope.cancel()
    }

    override suspend fun stop() {
        if (_status.value.state == ForwardState.STOPPED) return
        stopped = true
        watchScope.cancel()
        blockingCall { release() }
        _status.update { it.copy(state = ForwardState.STOPPED, message = null, connections = 0) }
    }

    /** Close the bound listener and every socket this forward owns. */
    protected abstract fun release()
}
