/*
 * Pairs a required type string with an optional ref, which decodes as null when absent from
 * serialized input.
 */
package dev.keel.core.model

import kotlinx.serialization.Serializable

@Serializable
data class HostSource(
    val type: String,
    val ref: String? = null,
)
