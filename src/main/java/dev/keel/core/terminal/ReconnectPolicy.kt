/*
 * Maps a 1-based reconnect attempt to its wait time; with defaults, attempt 3 waits 5000 ms and
 * attempt 7 gets null.
 */
package dev.keel.core.terminal

import kotlin.math.min

/**
 * Policy for auto-reconnect: at most [maxAttempts] tries, each preceded by the matching
 * entry of [delaysMs]; once the list runs out, its last delay is reused.
 */
data class ReconnectPolicy(
    val maxAttempts: Int = 6,
    val delaysMs: List<Long> = listOf(1_000, 2_000, 5_000, 10_000, 30_000, 60_000),
) {
    /** Delay before the [attempt]-th try (1-based); `null` = attempts exhausted. */
    fun delayFor(attempt: Int): Long? =
        if (attempt < 1 || attempt > maxAttempts) null
        else delaysMs[min(attempt - 1, delaysMs.size - 1)]

    companion object {
        /**
         * maxAttempts 0 makes delayFor return null for every attempt, so no reconnect ever
         * happens.
         */
        val NEVER = ReconnectPolicy(maxAttempts = 0)
    }
}
