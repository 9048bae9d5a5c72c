/*
 * Turns one session's state stream into a host id stream, emitting the session's host id while the
 * state is live and null otherwise, reading session.info afresh on every state change so
 * downstream combiners see disconnects.
 */
package dev.keel.android.feature.hosts

import dev.keel.android.sessions.LiveSession
import dev.keel.android.sessions.SessionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps session state to a host id (or null when not live). */
private class SessionHostIdFlow(
    private val source: Flow<SessionState>,
    private val session: LiveSession,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect { state ->
            collector.emit(if (state.isLive) session.info.hostId else null)
        }
    }
}
