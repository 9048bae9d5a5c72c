/*
 * Sync format error reported under VAULT_MISMATCH instead of INVALID_FILE.
 */
package dev.keel.core

class VaultMismatchException(message: String) : SyncFormatException(message, code = "VAULT_MISMATCH")
