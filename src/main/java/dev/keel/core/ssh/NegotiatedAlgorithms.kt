package dev.keel.core.ssh

/** The algorithms agreed for one connection. */
data class NegotiatedAlgorithms(
    val kex: String,
    val hostKey: String,
    val cipher: String,
    val mac: String,
    val compression: String,
) {
    /** Whether the negotiated key exchange is a hybrid post-quantum one. */
    val isPostQuantum: Boolean get() = HybridKex.isPostQuantum(kex)
}
