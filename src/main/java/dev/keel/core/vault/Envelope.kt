/*
 * Holds one encrypted body as three strings: iv, tag and ciphertext.
 */
package dev.keel.core.vault

import kotlinx.serialization.Serializable

@Serializable
data class Envelope(val iv: String, val tag: String, val ct: String)
