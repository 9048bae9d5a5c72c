/*
 * Whenever any input flow emits, produces the distinct non-null host ids across every input's
 * latest value; because combine waits for all inputs, nothing is emitted until each has emitted
 * once.
 */
package dev.keel.android.feature.hosts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

/** Combines the per-session host ids into the set of non-null ones. */
private class HostIdsCombinedFlow(private val flows: Array<Flow<String?>>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) = combine(*flows) { values ->
        values.filterNotNull().toSet()
    }.collect(collector)
}
