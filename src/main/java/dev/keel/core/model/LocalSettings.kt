/*
 * Serializable options of a local-program session: the shell, its arguments, its working folder
 * and extra environment; all default to null when omitted.
 */
package dev.keel.core.model

import kotlinx.serialization.Serializable

@Serializable
data class LocalSettings(
    val shell: String? = null,
    val args: List<String>? = null,
    val cwd: String? = null,
    val env: Map<String, String>? = null,
)
