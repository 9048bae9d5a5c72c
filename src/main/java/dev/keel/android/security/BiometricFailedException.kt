package dev.keel.android.security

/**
 * Unlock did not succeed; [message] tells the reader what happened.
 */
internal class BiometricFailedException(message: String) : Exception(message)
