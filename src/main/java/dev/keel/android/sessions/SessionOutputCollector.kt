/*
 * Stamps rt.lastOutput for each output chunk, feeds the chunk to the session bridge, and logs it
 * when a writer exists.
 */
package dev.keel.android.sessions

import kotlinx.coroutines.flow.FlowCollector

internal class SessionOutputCollector(
    private val rt: SessionManager.Runtime,
    private val session: LiveSession,
    private val log: SessionLogStore.Writer?,
) : FlowCollector<ByteArray> {

    override suspend fun emit(value: ByteArray) {
        rt.lastOutput = System.currentTimeMillis()
        session.bridge.feed(value)
        log?.write(value)
    }
}
