/*
 * Tracks in-flight transfer ids together with their cancel callbacks, and publishes the id set and
 * its size as state flows. Every change to the set goes through a compare-and-set retry loop, so
 * concurrent starts and ends never overwrite each other.
 */
package dev.keel.android.service

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Transfers currently in flight, each with an optional cancel action.
 */
class ActiveTransfers {

    private val cancels = ConcurrentHashMap<String, () -> Unit>()

    private val _ids = MutableStateFlow<Set<String>>(emptySet())
    val ids: StateFlow<Set<String>> = _ids.asStateFlow()

    private val _count = MutableStateFlow(0)
    val count: StateFlow<Int> = _count

    fun started(id: String, cancel: () -> Unit = {}) {
        // Starting an id that is already present replaces its callback and leaves the set
        // unchanged.
        cancels[id] = cancel
        set { it + id }
    }
    fun ended(id: String) {
        cancels.remove(id)
        set { it - id }
    }
    /** Ends several transfers at once. */
    fun endedAll(ids: Collection<String>) {
        ids.forEach { cancels.remove(it) }
        set { it - ids.toSet() }
    }

    fun cancelAll() {
        // The callbacks are copied to a list before they run, and each failure is swallowed. Ids
        // remain listed until ended is called.
        cancels.values.toList().forEach { runCatching { it() } }
    }

    private fun set(f: (Set<String>) -> Set<String>) {
        while (true) {
            val current = _ids.value
            val updated = f(current)
            if (_ids.compareAndSet(current, updated)) {
                // The count is updated after each successful swap, keeping it in step with the
                // set's size.
                synchronized(_count) { _count.value = _ids.value.size }
                return
            }
        }
    }
}
