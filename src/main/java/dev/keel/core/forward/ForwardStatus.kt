package dev.keel.core.forward

/** Live status of a forward. */
data class ForwardStatus(
    val forwardId: String,
    val state: ForwardState,
    val message: String? = null,
    val connections: Int = 0,
    val totalConnections: Long = 0,
    val boundPort: Int? = null,
)
