/*
 * Holds serializable SFTP preferences, where absent keys decode to the shown defaults.
 */
package dev.keel.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SftpSettings(
    val showHidden: Boolean = false,
    val defaultConflict: String = "ask",
)
