/*
 * Publishes the set of host ids whose sessions are live. Each session's state becomes its host id
 * while live, or null otherwise. Combine then merges the latest values and drops the nulls into a
 * set, so two live sessions on one host yield one id.
 */
package dev.keel.android.feature.hosts

import dev.keel.android.sessions.LiveSession
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** Emits the ids of hosts whose sessions are currently live, combining every session's state. */
@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun FlowCollector<Set<String>>.liveHostIdsFlatMap(list: List<LiveSession>) {
    // Combine over no flows emits nothing, so an empty list emits one empty set instead.
    if (list.isEmpty()) emitAll(flowOf(emptySet<String>()))
    else emitAll(
        combine(*list.map { s -> s.state.map { st -> if (st.isLive) s.info.hostId else null } }.toTypedArray()) { arr ->
            arr.filterNotNull().toSet()
        },
    )
}
