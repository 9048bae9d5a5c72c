package dev.keel.core.model

import kotlinx.serialization.Serializable

/**
 * Per-terminal appearance overrides. All fields are optional and default to null.
 */
@Serializable
data class TerminalAppearance(
    val themeId: String? = null,
    val fontFamily: String? = null,
    val fontSize: Double? = null,
    val cursorStyle: String? = null,
    val color: String? = null,
)
