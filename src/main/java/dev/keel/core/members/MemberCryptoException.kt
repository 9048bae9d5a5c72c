/*
 * Checked exception that carries only a message, with no cause attached.
 */
package dev.keel.core.members

class MemberCryptoException(message: String) : Exception(message)
