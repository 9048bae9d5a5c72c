/*
 * Runs a coroutine watchdog that adds up elapsed milliseconds only while no pause is held. pause
 * and resume nest as a counter, so the clock runs again only after the last matching resume.
 */
package dev.keel.core.ssh

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A deadline that only counts time while it is not paused.
 *
 * A watchdog launched on [scope] checks every 100 ms and, once the unpaused time reaches [timeoutMs],
 * marks the deadline [expired] and calls [onExpire] once. Wrap work that shouldn't count in [paused].
 */
internal class PausableDeadline(
    scope: CoroutineScope,
    private val timeoutMs: Long,
    private val onExpire: () -> Unit,
) {
    @Volatile var expired = false; private set
    @Volatile private var paused = 0
    private var used = 0L
    private val job = scope.launch {
        var mark = System.nanoTime()
        while (isActive) {
            delay(100)
            val now = System.nanoTime()
            // Only the pause state at the tick counts, so a tick that ends while paused adds
            // nothing, and integer division drops sub-millisecond remainders; with timeoutMs 1000,
            // expiry comes after about ten unpaused 100 ms ticks.
            if (paused == 0) used += (now - mark) / 1_000_000
            mark = now
            if (used >= timeoutMs) {
                expired = true
                // A throwing callback is swallowed so the watchdog still returns and never fires
                // twice.
                runCatching { onExpire() }
                return@launch
            }
        }
    }

    @Synchronized fun pause() { paused++ }

    /**
     * An extra resume with no pause held is ignored, so the counter never goes negative.
     */
    @Synchronized fun resume() { if (paused > 0) paused-- }

    fun stop() = job.cancel()

    inline fun <T> paused(block: () -> T): T {
        pause()
        try {
            return block()
        } finally {
            resume()
        }
    }
}

/** Runs the suspending [block] with [deadline] paused, so time spent waiting on a person is not counted. */
internal suspend fun <T> pauseSuspend(deadline: PausableDeadline, block: suspend () -> T): T =
    deadline.paused { block() }
