/*
 * Runs until the input channel is closed or the coroutine is cancelled, and forwards batches in
 * the order they arrive.
 */
package dev.keel.android.sessions

import kotlinx.coroutines.channels.Channel

/**
 * Drains [input] and writes each batch to whatever transport is current *at that moment*. Reading
 * `rt.transport` per write (not capturing one at launch) lets writes follow a replaced transport.
 *
 * A batch that arrives while there is no transport is dropped.
 */
internal suspend fun pumpInput(
    input: Channel<ByteArray>,
    rt: SessionManager.Runtime,
) {
    for (bytes in input) {
        val t = rt.transport ?: continue
        try {
            t.write(bytes)
        } catch (ce: kotlin.coroutines.cancellation.CancellationException) {
            // Rethrown so cancellation still stops the loop rather than being swallowed by the
            // general catch below.
            throw ce
        } catch (_: Exception) {
            // A failed write drops only this batch; keep draining the channel.
        }
    }
}
