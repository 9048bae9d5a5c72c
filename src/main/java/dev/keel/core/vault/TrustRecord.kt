/*
 * Holds a serializable pair of a Long value and a String.
 */
package dev.keel.core.vault

import kotlinx.serialization.Serializable

@Serializable data class TrustRecord(val at: Long, val what: String)
