package dev.keel.core.members

/**
 * A hybrid signature: Ed25519 AND ML-DSA. [mldsa] is the signature at the
 * suite level, tagged by its wire field `field` (`mldsa65` on suite 1,
 * `mldsa87` on suite 2).
 */
data class HybridSignature(
    val ed25519: String,
    val mldsa: String,
    val field: String = "mldsa65",
) {
    /** Alias of [mldsa]. */
    val mldsa65: String get() = mldsa
}
