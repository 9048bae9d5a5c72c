package dev.keel.core

/** Raised when the vault is locked. */
class VaultLockedException(message: String = "The vault is locked. Unlock it to continue.") :
    KeelException(code = "LOCKED", message = message)
