/*
 * Error coded WRONG_PASSPHRASE whose message is always supplied by the caller.
 */
package dev.keel.core

class WrongPassphraseException(message: String) : KeelException(code = "WRONG_PASSPHRASE", message = message)
