package dev.keel.core.ssh

/**
 * Which key-exchange algorithms are post-quantum.
 *
 * The hybrid groups themselves are implemented in [HybridKex]; this object lists their names and
 * tells whether a negotiated algorithm is post-quantum.
 */
object PostQuantum {
    /** The hybrid post-quantum key-exchange algorithm names. */
    val ALGORITHMS = listOf(
        "mlkem768x25519-sha256",
        "sntrup761x25519-sha512",
        "sntrup761x25519-sha512@openssh.com",
    )

    /** True when [kex] is a hybrid post-quantum key exchange. */
    fun isPostQuantum(kex: String?): Boolean = HybridKex.isPostQuantum(kex)
}
