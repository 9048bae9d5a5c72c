/*
 * Exception subclass that carries only a message, with no cause.
 */
package dev.keel.core.members

class ChainException(message: String) : Exception(message)
