package dev.keel.android.security

/**
 * The user dismissed the prompt, or the system cancelled it. Kept separate from [BiometricFailedException].
 */
internal class BiometricCancelledException : Exception("Unlock was canceled.")
