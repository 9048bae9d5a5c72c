/*
 * Supplies random bytes through a single-method interface; SYSTEM fills a fresh n-byte array from
 * one shared SecureRandom per call.
 */
package dev.keel.core.members

import java.security.SecureRandom

/**
 * Randomness, as an interface. [SYSTEM] is backed by [SecureRandom].
 */
fun interface Rng {
  fun next(n: Int): ByteArray

  companion object {
    private val secure = SecureRandom()

    val SYSTEM: Rng = Rng { n ->
      val bytes = ByteArray(n)
      secure.nextBytes(bytes)
      bytes
    }
  }
}
