/*
 * Buffers shell output for the terminal UI, holding back each emission until at least one
 * collector is present.
 */
package dev.keel.core.terminal

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first

/**
 * The ingress pipe for the data stream.
 *
 * Data that arrives before the terminal UI subscribes is not lost: `emit` waits for a
 * subscriber. Replay = 0, so nothing is replayed to later subscribers.
 */
class OutputPipe {

    private val flow = MutableSharedFlow<ByteArray>(
        replay = 0,
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.SUSPEND,
    )

    val output: Flow<ByteArray> = flow.asSharedFlow()

    suspend fun emit(bytes: ByteArray) {
        // The emitter suspends until the first collector appears, because with replay 0 and no
        // subscribers a SharedFlow drops emitted values.
        if (flow.subscriptionCount.value == 0) {
            flow.subscriptionCount.first { it > 0 }
        }
        // With 256 extra slots and SUSPEND, a slow collector makes emit wait rather than lose
        // chunks.
        flow.emit(bytes)
    }

    /** Waits until the terminal UI subscribes to ingress. */
    suspend fun awaitSubscriber() {
        flow.subscriptionCount.first { it > 0 }
    }
}
