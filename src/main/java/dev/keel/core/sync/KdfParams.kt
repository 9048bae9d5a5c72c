/*
 * Holds one vault's scrypt cost and salt; fresh pairs the given cost with 16 random bytes encoded
 * as a base64 salt.
 */
package dev.keel.core.sync

import dev.keel.core.vault.Crypto
import dev.keel.core.vault.ScryptCost

/** Per-vault scrypt KDF parameters with a base64-encoded salt. */
data class KdfParams(val salt: String, val n: Int, val r: Int, val p: Int) {
    companion object {
        fun fresh(cost: ScryptCost) =
            KdfParams(Crypto.b64(Crypto.randomBytes(16)), cost.n, cost.r, cost.p)
    }
}
