package dev.keel.core.vault

import java.security.GeneralSecurityException

/**
 * Generic decryption failure. It carries no detail about why decryption
 * failed.
 */
class DecryptException : GeneralSecurityException("Decryption failed")
