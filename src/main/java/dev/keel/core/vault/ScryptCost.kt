/*
 * Holds scrypt cost parameters, with a strong preset and a cheaper test preset.
 */
package dev.keel.core.vault

/** A single scrypt cost point (N, r, p). */
data class ScryptCost(val n: Int, val r: Int, val p: Int) {
    companion object {
        val STRONG = ScryptCost(131072, 8, 1)
        val TEST = ScryptCost(4096, 8, 1)       // cheap cost for tests
    }
}
