/*
 * Three import results, sealed so a when over them is exhaustive.
 */
package dev.keel.android.feature.keychain

/** Outcome of importing a key: it imported, it needs a passphrase (or the given one was wrong), or it failed. */
sealed interface ImportOutcome {
    data object Done : ImportOutcome
    /**
     * wrong is true when a supplied passphrase was rejected.
     */
    data class NeedsPassphrase(val wrong: Boolean) : ImportOutcome
    data class Error(val message: String) : ImportOutcome
}
