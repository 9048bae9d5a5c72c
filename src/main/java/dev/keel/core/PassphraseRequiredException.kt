/*
 * Passphrase error: missing true means none was given, false means the given passphrase was
 * rejected.
 */
package dev.keel.core

class PassphraseRequiredException(val missing: Boolean) : KeelException(
    code = "PASSPHRASE",
    message = if (missing) {
        "This key is protected by a passphrase. Enter it to continue."
    } else {
        "That passphrase is not correct for this key."
    }
)
