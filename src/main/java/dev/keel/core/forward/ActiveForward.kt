package dev.keel.core.forward

import kotlinx.coroutines.flow.StateFlow

/** A running forward with its spec and a status flow. */
interface ActiveForward {
    val spec: ForwardSpec
    val status: StateFlow<ForwardStatus>
    suspend fun stop()
}
